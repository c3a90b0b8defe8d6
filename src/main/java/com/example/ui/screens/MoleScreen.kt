/*
 * Runs a 30-second whack-a-mole game whose whole state is one immutable MoleRound, replaced on
 * each change. The composable's loop passes a fixed 16 ms to moleTick on every pass, and taps on a
 * hole go through moleWhack. Both of these use moleNextHole to move the mole, and newMoleRound
 * builds the starting state. These four functions are pure and take an injectable Random, so the
 * rules can run without the UI.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Round length in milliseconds; 1875 ticks of 16 ms bring it to exactly 0.
 */
const val MOLE_ROUND_MS = 30_000
/**
 * How long a mole stays in one hole unless whacked; with 16 ms ticks it moves on the 57th tick
 * (900 - 56 × 16 = 4, then -12), after about 912 ms.
 */
const val MOLE_SHOW_MS = 900

/**
 * One round of whack-a-mole: the time left, the hole the mole is in (0..8, row by row), how much
 * longer it stays there, and the score.
 */
data class MoleRound(
    val timeLeftMs: Int = MOLE_ROUND_MS,
    val hole: Int = 0,
    val showLeftMs: Int = MOLE_SHOW_MS,
    val score: Int = 0
) {
    /**
     * Also true once a tick takes the clock below zero.
     */
    val isOver: Boolean get() = timeLeftMs <= 0
}

@Composable
fun MoleScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // Keeps the last round after it ends, so the game-over card can show its score.
    var round by remember { mutableStateOf(MoleRound()) }
    var isPlaying by remember { mutableStateOf(false) }
    var gameOver by remember { mutableStateOf(false) }

    // A reset mid-round only swaps in a new round; isPlaying stays true, so the running loop
    // carries on with it.
    fun startRound() {
        SoundHelper.playClick()
        round = newMoleRound()
        gameOver = false
        isPlaying = true
    }

    // Game loop: the clock runs down and the mole moves on when its time in a hole is up.
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            delay(16)
            // The round advances by a fixed 16 ms per pass, not by the measured elapsed time.
            round = moleTick(round, 16)
            if (round.isOver) {
                isPlaying = false
                gameOver = true
                // The best is saved only when the round ends and only if it was beaten, and that
                // also decides which sound plays.
                if (round.score > currentHighScore) {
                    onSaveHighScore(round.score)
                    SoundHelper.playSuccess()
                } else {
                    SoundHelper.playFailure()
                }
            }
        }
    }

    GameScreenFrame(
        id = "mole",
        title = "WHACK-A-MOLE 🔨",
        score = round.score,
        best = maxOf(currentHighScore, round.score),
        onBack = onBack,
        onReset = { startRound() }
    ) {
        if (!isPlaying) {
            StartCard(
                id = "mole",
                headline = if (gameOver) "TIME'S UP ⏰" else "WHACK-A-MOLE",
                message = if (gameOver) "You whacked ${round.score} moles." else "Tap the mole before it hides. You have 30 seconds!",
                buttonText = if (gameOver) "PLAY AGAIN" else "START",
                onPlay = { startRound() }
            )
            // Returning early leaves out the timer and the board while the card is shown.
            return@GameScreenFrame
        }

        // Rounds the remaining milliseconds up to whole seconds: 29001 shows 30s, 1 shows 1s and 0
        // shows 0s.
        Text(
            text = "⏱ ${(round.timeLeftMs + 999) / 1000}s",
            color = textNavy,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = pastelGreen),
            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                for (r in 0 until 3) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        for (c in 0 until 3) {
                            // Holes are numbered row by row, so the centre is 4 and the
                            // bottom-right is 8, matching MoleRound.hole.
                            val hole = r * 3 + c
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .padding(6.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFF92400E).copy(alpha = 0.35f))
                                    .border(2.dp, Color(0xFF92400E).copy(alpha = 0.5f), CircleShape)
                                    .testTag("mole_hole_$hole")
                                    .clickable {
                                        // Guards against taps that arrive after the loop has ended
                                        // the round.
                                        if (!isPlaying) return@clickable
                                        // The hit is read before moleWhack moves the mole, so the
                                        // sound matches the tap.
                                        val hit = hole == round.hole
                                        round = moleWhack(round, hole)
                                        if (hit) SoundHelper.playTick() else SoundHelper.playClick()
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // Only the hole that holds the mole shows it.
                                if (hole == round.hole) {
                                    Text("🐹", fontSize = 40.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// A fresh round with the mole in a random hole.
fun newMoleRound(random: Random = Random): MoleRound = MoleRound(hole = random.nextInt(9))

// A random hole other than the current one, so the mole always visibly moves.
fun moleNextHole(current: Int, random: Random = Random): Int {
    // Draws from eight values and shifts those at or above current up by one. For current 4, the
    // values 0..3 stay and 4..7 become 5..8, so each of the other holes is equally likely.
    val next = random.nextInt(8)
    return if (next >= current) next + 1 else next
}

// Advances the round by dtMs: the clock runs down and the mole moves on once its time is up.
fun moleTick(round: MoleRound, dtMs: Int, random: Random = Random): MoleRound {
    // A finished round is returned unchanged, so extra ticks cannot push it further.
    if (round.isOver) return round
    val showLeft = round.showLeftMs - dtMs
    // Once the mole's time in this hole runs out, the show timer restarts at MOLE_SHOW_MS and no
    // overshoot is carried over.
    return if (showLeft <= 0) {
        round.copy(timeLeftMs = round.timeLeftMs - dtMs, hole = moleNextHole(round.hole, random), showLeftMs = MOLE_SHOW_MS)
    } else {
        round.copy(timeLeftMs = round.timeLeftMs - dtMs, showLeftMs = showLeft)
    }
}

// A tap on the mole's hole scores 1 and sends the mole elsewhere; a tap on an empty hole, or
// after the round, changes nothing.
fun moleWhack(round: MoleRound, tapped: Int, random: Random = Random): MoleRound {
    // A whack also resets the show timer, so the mole gets its full time in the next hole.
    if (round.isOver || tapped != round.hole) return round
    return round.copy(score = round.score + 1, hole = moleNextHole(round.hole, random), showLeftMs = MOLE_SHOW_MS)
}
