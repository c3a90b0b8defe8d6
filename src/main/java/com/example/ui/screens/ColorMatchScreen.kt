package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlin.random.Random

// The colours a round can name or paint with: the shown name and its ink.
val colorMatchColors = listOf(
    "RED" to Color(0xFFEF4444),
    "BLUE" to accentBlue,
    "GREEN" to accentGreen,
    "YELLOW" to accentYellow,
    "PURPLE" to accentPurple,
    "PINK" to accentPink
)

/** One question: the index of the colour whose name is shown and the index of its ink. */
data class ColorMatchRound(val word: Int, val ink: Int)

/**
 * Color match screen: a colour's name is shown in an ink that may differ from it. MATCH or NO
 * MATCH answers whether the ink is the named colour; a right answer scores 1 and shows the next
 * question, a wrong one ends the round.
 */
@Composable
fun ColorMatchScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    var isPlaying by remember { mutableStateOf(false) }
    var gameOver by remember { mutableStateOf(false) }
    var score by remember { mutableStateOf(0) }
    var round by remember { mutableStateOf(nextColorMatchRound()) }

    // Shared by the header reset and the play button: both start a fresh round at once.
    fun startRound() {
        SoundHelper.playClick()
        score = 0
        round = nextColorMatchRound()
        gameOver = false
        isPlaying = true
    }

    fun answer(saidMatch: Boolean) {
        if (!isPlaying) return
        if (isColorMatchAnswerRight(round, saidMatch)) {
            score += 1
            SoundHelper.playTick()
            // Saved as soon as it is beaten, as in ChickenCrossScreen.
            if (score > currentHighScore) onSaveHighScore(score)
            round = nextColorMatchRound()
        } else {
            SoundHelper.playFailure()
            gameOver = true
            isPlaying = false
        }
    }

    GameScreenFrame(
        id = "color_match",
        title = "COLOR MATCH 🎨",
        score = score,
        best = maxOf(currentHighScore, score),
        onBack = onBack,
        onReset = { startRound() }
    ) {
        if (!isPlaying) {
            StartCard(
                id = "color_match",
                headline = if (gameOver) "GAME OVER 💥" else "COLOR MATCH",
                message = if (gameOver) "Wrong answer!\n\nScore: $score pts"
                else "Does the ink match the colour named? One wrong answer ends the round.",
                buttonText = if (gameOver) "PLAY AGAIN" else "START",
                onPlay = { startRound() }
            )
        } else {
            Card(
                modifier = Modifier.fillMaxWidth().height(220.dp).testTag("color_match_play_area"),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Does the ink match the word?", color = textMuted, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = colorMatchColors[round.word].first,
                        modifier = Modifier.testTag("color_match_word"),
                        color = colorMatchColors[round.ink].second,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Button(
                    onClick = { answer(true) },
                    modifier = Modifier.weight(1f).height(64.dp).testTag("color_match_match"),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentGreen)
                ) {
                    Text("MATCH", color = classicWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Button(
                    onClick = { answer(false) },
                    modifier = Modifier.weight(1f).height(64.dp).testTag("color_match_no_match"),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentPink)
                ) {
                    Text("NO MATCH", color = classicWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Draws the next question. Half of them match; otherwise the ink is one of the other colours, so
 * both answers come up about equally often.
 */
fun nextColorMatchRound(random: Random = Random): ColorMatchRound {
    val count = colorMatchColors.size
    val word = random.nextInt(count)
    val ink = if (random.nextBoolean()) word else (word + 1 + random.nextInt(count - 1)) % count
    return ColorMatchRound(word, ink)
}

// MATCH is right exactly when the ink is the colour named; NO MATCH exactly when it is not.
fun isColorMatchAnswerRight(round: ColorMatchRound, saidMatch: Boolean): Boolean =
    (round.word == round.ink) == saidMatch
