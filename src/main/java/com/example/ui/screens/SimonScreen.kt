package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay
import kotlin.random.Random

// The four pads, row by row: green, red, yellow, blue.
private val simonPadColors = listOf(accentGreen, Color(0xFFEF4444), accentYellow, accentBlue)

/** What the pads pressed so far make of the sequence. */
enum class SimonStep { WRONG, CONTINUE, COMPLETE }

/**
 * Simon screen: the game lights a sequence of pads one after another, with the pads blocked
 * meanwhile; the player repeats it. A whole sequence repeated scores 1 and the next one is a pad
 * longer; a wrong pad ends the round.
 */
@Composable
fun SimonScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    var isPlaying by remember { mutableStateOf(false) }
    var gameOver by remember { mutableStateOf(false) }
    var score by remember { mutableStateOf(0) }
    var sequence by remember { mutableStateOf(emptyList<Int>()) }
    var entered by remember { mutableStateOf(emptyList<Int>()) }
    // The pad lit by the playback, or -1; input is blocked while showing is true.
    var litPad by remember { mutableStateOf(-1) }
    var showing by remember { mutableStateOf(false) }
    // Counts playbacks, so a new one starts even when a reset draws the same sequence again.
    var playbacks by remember { mutableStateOf(0) }

    fun playSequence(next: List<Int>) {
        sequence = next
        entered = emptyList()
        litPad = -1
        showing = true
        playbacks += 1
    }

    fun startRound() {
        SoundHelper.playClick()
        score = 0
        gameOver = false
        isPlaying = true
        playSequence(extendSimonSequence(emptyList()))
    }

    fun press(pad: Int) {
        if (!isPlaying || showing) return
        val now = entered + pad
        when (checkSimonInput(sequence, now)) {
            SimonStep.WRONG -> {
                SoundHelper.playFailure()
                gameOver = true
                isPlaying = false
            }
            SimonStep.CONTINUE -> {
                SoundHelper.playClick()
                entered = now
            }
            SimonStep.COMPLETE -> {
                score += 1
                SoundHelper.playSuccess()
                if (score > currentHighScore) onSaveHighScore(score)
                playSequence(extendSimonSequence(sequence))
            }
        }
    }

    // Playback: a pause, then each pad lit for 450 ms with a 200 ms gap, so a pad that repeats
    // shows as two flashes. A reset restarts it by changing the key.
    LaunchedEffect(playbacks) {
        if (playbacks == 0) return@LaunchedEffect
        delay(600)
        for (pad in sequence) {
            litPad = pad
            SoundHelper.playTick()
            delay(450)
            litPad = -1
            delay(200)
        }
        showing = false
    }

    GameScreenFrame(
        id = "simon",
        title = "SIMON SAYS 🔴",
        score = score,
        best = maxOf(currentHighScore, score),
        onBack = onBack,
        onReset = { startRound() }
    ) {
        if (!isPlaying) {
            StartCard(
                id = "simon",
                headline = if (gameOver) "GAME OVER 💥" else "SIMON SAYS",
                message = if (gameOver) "Wrong pad!\n\nScore: $score pts"
                else "Watch the pads light up, then repeat the sequence. Each round adds one more.",
                buttonText = if (gameOver) "PLAY AGAIN" else "START",
                onPlay = { startRound() }
            )
        } else {
            Text(
                text = if (showing) "WATCH… 👀" else "YOUR TURN ${entered.size}/${sequence.size}",
                modifier = Modifier.padding(bottom = 16.dp).testTag("simon_status"),
                color = if (showing) accentPurple else accentBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Card(
                modifier = Modifier.weight(1f, fill = false).aspectRatio(1f).testTag("simon_play_area"),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    for (row in 0 until 2) {
                        Row(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            for (col in 0 until 2) {
                                val pad = row * 2 + col
                                val lit = litPad == pad
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .clip(RoundedCornerShape(22.dp))
                                        .background(simonPadColors[pad].copy(alpha = if (lit) 1f else 0.35f))
                                        .semantics { selected = lit }
                                        .clickable(enabled = !showing) { press(pad) }
                                        .testTag("simon_pad_$pad")
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("Length ${sequence.size}", color = textMuted, fontSize = 13.sp)
        }
    }
}

// The next sequence: the one before it with one random pad added at the end.
fun extendSimonSequence(sequence: List<Int>, random: Random = Random): List<Int> =
    sequence + random.nextInt(4)

/**
 * Checks the pads pressed so far against the sequence: WRONG as soon as one differs, COMPLETE when
 * the whole sequence has been repeated, CONTINUE before that.
 */
fun checkSimonInput(sequence: List<Int>, entered: List<Int>): SimonStep = when {
    entered.size > sequence.size || entered != sequence.take(entered.size) -> SimonStep.WRONG
    entered.size == sequence.size -> SimonStep.COMPLETE
    else -> SimonStep.CONTINUE
}
