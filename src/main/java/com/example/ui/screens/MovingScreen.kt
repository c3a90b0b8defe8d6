/*
 * Runs a 30-second tap game in which a round target drifts around a square board, bounces off its
 * edges and speeds up with every hit. The composable keeps a MovingRound in state and replaces it
 * with the result of three plain functions. newMovingRound builds it at start, a LaunchedEffect
 * loop passes it through movingTick every 16 ms, and the tap handler passes it through movingTap.
 * Positions, radius and speeds are fractions of the board's side and become dp only when drawn.
 * When the clock reaches zero the loop stops, and the score is saved if it beats the best passed
 * in.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Round length, which the loop's 16 ms steps use up in exactly 1875 ticks.
 */
const val MOVING_ROUND_MS = 30_000
/**
 * Target radius as a fraction of the board side, so the diameter is 0.18 and the centre stays
 * within 0.09..0.91.
 */
const val MOVING_RADIUS = 0.09f
/**
 * Start speed per tick; at 62.5 ticks a second that is about half the side per second.
 */
const val MOVING_START_SPEED = 0.008f
/**
 * Each hit multiplies both velocity components by this, so after 10 hits the speed is 1.1^10 ≈
 * 2.59 times the start, about 0.0207 per tick.
 */
const val MOVING_SPEED_UP = 1.1f

/**
 * One round of the tap target game on a square play area, in fractions of its side: the target's
 * centre and its velocity per 16 ms tick, the score and the time left.
 */
data class MovingRound(
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val vx: Float = MOVING_START_SPEED,
    val vy: Float = 0f,
    val score: Int = 0,
    val timeLeftMs: Int = MOVING_ROUND_MS
) {
    val isOver: Boolean get() = timeLeftMs <= 0
}

@Composable
fun MovingScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    var round by remember { mutableStateOf(MovingRound()) }
    var isPlaying by remember { mutableStateOf(false) }
    // Tells the start card whether to show the first-launch text or the time's-up result.
    var gameOver by remember { mutableStateOf(false) }

    // Also the reset action; during a round isPlaying is already true, so the loop is not
    // relaunched and just carries on with the fresh round.
    fun startRound() {
        SoundHelper.playClick()
        round = newMovingRound()
        gameOver = false
        isPlaying = true
    }

    // Game loop: the target moves one step a tick and the clock runs down.
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            delay(16)
            // Time left drops by a fixed 16 per pass, whatever the real delay was.
            round = movingTick(round, 16)
            if (round.isOver) {
                isPlaying = false
                gameOver = true
                // currentHighScore here is the value from the composition that launched this loop,
                // since the effect restarts only when isPlaying changes.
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
        id = "moving",
        title = "TAP TARGET 🎯",
        score = round.score,
        best = maxOf(currentHighScore, round.score),
        onBack = onBack,
        onReset = { startRound() }
    ) {
        // Returning early keeps the timer and board out of the layout between rounds.
        if (!isPlaying) {
            StartCard(
                id = "moving",
                headline = if (gameOver) "TIME'S UP ⏰" else "TAP TARGET",
                message = if (gameOver) "You hit the target ${round.score} times." else "Tap the moving target. Every hit makes it faster. You have 30 seconds!",
                buttonText = if (gameOver) "PLAY AGAIN" else "START",
                onPlay = { startRound() }
            )
            return@GameScreenFrame
        }

        // Rounds up to whole seconds: 29984 ms shows 30s and 1 ms shows 1s.
        Text(
            text = "⏱ ${(round.timeLeftMs + 999) / 1000}s",
            color = textNavy,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // A square board gives width and height fractions one scale, so the circular hit test in
        // movingTap matches the drawn circle.
        Card(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = classicWhite),
            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
        ) {
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("moving_play_area")
                    .pointerInput(Unit) {
                        // pointerInput(Unit) keeps this handler for the board's lifetime; it still
                        // sees the latest round and isPlaying because both are read from their
                        // state at each tap.
                        detectTapGestures { pos ->
                            if (!isPlaying) return@detectTapGestures
                            val before = round.score
                            // Pixel position divided by pixel size gives the same fractions the
                            // round uses.
                            round = movingTap(round, pos.x / size.width, pos.y / size.height)
                            if (round.score > before) SoundHelper.playTick()
                        }
                    }
            ) {
                val side = maxWidth
                // Offset by centre minus radius and sized to the diameter, the circle is centred
                // on (x, y); x = 0.5 on a 300 dp side gives a 123 dp offset and a 54 dp size.
                Box(
                    modifier = Modifier
                        .offset(side * (round.x - MOVING_RADIUS), side * (round.y - MOVING_RADIUS))
                        .size(side * (2 * MOVING_RADIUS))
                        .background(accentPink, CircleShape)
                        .border(4.dp, classicWhite, CircleShape)
                        .testTag("moving_target"),
                    contentAlignment = Alignment.Center
                ) {
                    Box(Modifier.size(side * (MOVING_RADIUS / 2)).background(classicWhite, CircleShape))
                }
            }
        }
    }
}

// A fresh round: the target starts in the middle, heading in a random direction.
fun newMovingRound(random: Random = Random): MovingRound {
    // The angle lies in [0, 2π), so with cos and sin the start velocity always has length
    // MOVING_START_SPEED and only its direction varies.
    val angle = random.nextDouble(2 * PI)
    return MovingRound(vx = MOVING_START_SPEED * cos(angle).toFloat(), vy = MOVING_START_SPEED * sin(angle).toFloat())
}

// Moves the target one step and runs the clock down by dtMs. A target that reaches an edge is put
// back inside and its velocity turned away from that edge.
fun movingTick(round: MovingRound, dtMs: Int): MovingRound {
    // A finished round comes back as it is, so extra ticks neither move the target nor run the
    // clock further.
    if (round.isOver) return round
    var x = round.x + round.vx
    var y = round.y + round.vy
    var vx = round.vx
    var vy = round.vy
    // Each clamp keeps the centre one radius inside and uses abs so the component points inward; x
    // = 0.905 with vx = 0.008 becomes 0.913, is clamped to 0.91, and vx turns to -0.008.
    if (x < MOVING_RADIUS) { x = MOVING_RADIUS; vx = abs(vx) }
    if (x > 1f - MOVING_RADIUS) { x = 1f - MOVING_RADIUS; vx = -abs(vx) }
    if (y < MOVING_RADIUS) { y = MOVING_RADIUS; vy = abs(vy) }
    if (y > 1f - MOVING_RADIUS) { y = 1f - MOVING_RADIUS; vy = -abs(vy) }
    return round.copy(x = x, y = y, vx = vx, vy = vy, timeLeftMs = round.timeLeftMs - dtMs)
}

// A tap at (px, py) within the target's radius scores 1 and speeds the target up; any other tap,
// or one after the round, changes nothing.
fun movingTap(round: MovingRound, px: Float, py: Float): MovingRound {
    val dx = px - round.x
    val dy = py - round.y
    // Squared distance against squared radius avoids a square root; a tap exactly on the rim still
    // counts.
    if (round.isOver || dx * dx + dy * dy > MOVING_RADIUS * MOVING_RADIUS) return round
    // Scaling both components by one factor speeds the target up without changing its heading.
    return round.copy(score = round.score + 1, vx = round.vx * MOVING_SPEED_UP, vy = round.vy * MOVING_SPEED_UP)
}
