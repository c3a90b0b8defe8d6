/*
 * Runs a falling-laser dodging game in which every position is a fraction of the play area, so
 * stepLaserDodge and spawnLaserDodgeBeam never deal in pixels and the composable converts to
 * pixels or Dp only when drawing. A LaunchedEffect keyed on isPlaying ticks about every 16 ms. On
 * each tick it adds a beam every LASER_DODGE_SPAWN_TICKS ticks, passes the beams and playerX to
 * stepLaserDodge, and applies the returned beams, the score gain or the hit. Drags and the arrow
 * buttons both go through movePlayer, which acts only while a round runs. startRound resets the
 * shared state, and setting isPlaying to true is what starts the loop.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.random.Random

// Fractions of the play area: a beam's x is its centre and y its top edge; the player is a
// block centred on playerX at the row LASER_DODGE_PLAYER_Y.
const val LASER_DODGE_BEAM_HEIGHT = 0.12f
/**
 * Row of the player's centre; together with the half size the block spans y 0.83 to 0.93.
 */
const val LASER_DODGE_PLAYER_Y = 0.88f
/**
 * Half the player's side on both axes, so the block is 0.1 of the width and 0.1 of the height; it
 * is also the margin movePlayer keeps from each side edge.
 */
const val LASER_DODGE_PLAYER_HALF = 0.05f
/**
 * Loop ticks between spawns: at 16 ms a tick a beam appears about every 720 ms.
 */
private const val LASER_DODGE_SPAWN_TICKS = 45

/**
 * Result of one tick: the beams still on screen, how many fell out during this tick, and whether
 * any beam touched the player.
 */
data class LaserDodgeStep(val beams: List<LaserDodgeBeam>, val passed: Int, val hit: Boolean)

// One tick: every beam falls by its own speed; a beam past the bottom leaves and scores one,
// and a beam overlapping the player ends the round.
fun stepLaserDodge(beams: List<LaserDodgeBeam>, playerX: Float): LaserDodgeStep {
    /**
     * Each beam moves down by its own speed, so the slowest (0.006) needs about 187 ticks to fall
     * from -0.12 to 1 and the fastest (0.014) about 80.
     */
    val moved = beams.map { it.copy(y = it.y + it.speed) }
    /**
     * Collision is tested on the moved beams before the off-screen ones are dropped. Example: a
     * beam at x 0.5 with width 0.1 and the player at 0.58 give 0.08 < 0.05 + 0.05, a horizontal
     * overlap; vertically the beam touches while its top is between 0.71 and 0.93.
     */
    val hit = moved.any { beam ->
        abs(beam.x - playerX) < beam.widthFactor / 2f + LASER_DODGE_PLAYER_HALF &&
            beam.y + LASER_DODGE_BEAM_HEIGHT > LASER_DODGE_PLAYER_Y - LASER_DODGE_PLAYER_HALF &&
            beam.y < LASER_DODGE_PLAYER_Y + LASER_DODGE_PLAYER_HALF
    }
    /**
     * A beam leaves once its top reaches 1, and the number of removed beams is the score gained.
     */
    val remaining = moved.filter { it.y < 1f }
    return LaserDodgeStep(remaining, moved.size - remaining.size, hit)
}

/**
 * A new beam starts fully above the area (its top at minus its height), with its centre anywhere
 * in [0, 1), a speed of 0.006 to 0.014 and a width of 0.05 to 0.25 of the area; the random source
 * can be fixed for tests.
 */
fun spawnLaserDodgeBeam(id: Int, random: Random = Random) = LaserDodgeBeam(
    id = id,
    x = random.nextFloat(),
    y = -LASER_DODGE_BEAM_HEIGHT,
    speed = 0.006f + random.nextFloat() * 0.008f,
    widthFactor = 0.05f + random.nextFloat() * 0.2f
)

@Composable
fun LaserDodgeScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // isPlaying keys the game loop; gameOver only chooses the card wording once play stops.
    var isPlaying by remember { mutableStateOf(false) }
    var gameOver by remember { mutableStateOf(false) }
    var score by remember { mutableStateOf(0) }
    var playerX by remember { mutableStateOf(0.5f) }
    var beams by remember { mutableStateOf(listOf<LaserDodgeBeam>()) }
    // Counter for beam ids; startRound does not reset it, so ids keep rising across rounds.
    var nextId by remember { mutableStateOf(0) }

    // Reports a new best whenever the score rises above the stored best, which can happen several
    // times in one round.
    LaunchedEffect(score) {
        if (score > currentHighScore && score > 0) onSaveHighScore(score)
    }

    // Restarted whenever isPlaying changes, so setting it false on a hit cancels the loop and a
    // new start launches a fresh one.
    LaunchedEffect(isPlaying) {
        // Local tick counter that starts again at 0 each time the loop is launched.
        var ticks = 0
        while (isPlaying) {
            delay(16)
            // The post-increment lets the check see 0 first, so every round opens with a beam.
            if (ticks++ % LASER_DODGE_SPAWN_TICKS == 0) beams = beams + spawnLaserDodgeBeam(nextId++)
            val step = stepLaserDodge(beams, playerX)
            beams = step.beams
            // A hit takes precedence over beams that pass in the same tick, and those beams add no
            // points.
            if (step.hit) {
                gameOver = true
                isPlaying = false
                SoundHelper.playFailure()
            } else if (step.passed > 0) {
                score += step.passed
                SoundHelper.playTick()
            }
        }
    }

    // Clears the field and centres the player; a reset during play keeps the running loop, because
    // isPlaying does not change.
    fun startRound() {
        SoundHelper.playClick()
        score = 0
        playerX = 0.5f
        beams = emptyList()
        gameOver = false
        isPlaying = true
    }

    fun movePlayer(dx: Float) {
        // Clamps playerX to 0.05..0.95 so the whole block stays inside; for example, 0.9 + 0.1
        // gives 0.95.
        if (isPlaying) playerX = (playerX + dx).coerceIn(LASER_DODGE_PLAYER_HALF, 1f - LASER_DODGE_PLAYER_HALF)
    }

    GameScreenFrame(
        id = "laser_dodge",
        title = "LASER DODGE ⚡",
        score = score,
        best = maxOf(currentHighScore, score),
        onBack = onBack,
        onReset = ::startRound
    ) {
        // The start and game-over card covers the play area and the controls.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            Column {
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(28.dp))
                        .background(Color(0xFF0F172A))
                        .testTag("laser_dodge_play_area")
                        .pointerInput(Unit) {
                            // dragAmount is in pixels, and dividing it by the area width turns it
                            // into the same fraction units as playerX, so a drag across the full
                            // width covers the full range.
                            detectHorizontalDragGestures { change, dragAmount ->
                                change.consume()
                                movePlayer(dragAmount / size.width)
                            }
                        }
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        for (beam in beams) {
                            // Beam width in pixels; x is the beam's centre, so its left edge lies
                            // half a width further left.
                            val bw = beam.widthFactor * size.width
                            drawRoundRect(
                                color = accentPink,
                                topLeft = Offset(beam.x * size.width - bw / 2f, beam.y * size.height),
                                size = Size(bw, LASER_DODGE_BEAM_HEIGHT * size.height),
                                cornerRadius = CornerRadius(6f, 6f)
                            )
                        }
                    }
                    val half = LASER_DODGE_PLAYER_HALF
                    // The offset is the top-left corner of the centred block, converted from
                    // fractions to Dp through the constraints; for example, playerX 0.5 puts the
                    // left edge at 0.45 of maxWidth.
                    Box(
                        modifier = Modifier
                            .absoluteOffset(maxWidth * (playerX - half), maxHeight * (LASER_DODGE_PLAYER_Y - half))
                            .size(maxWidth * 2 * half, maxHeight * 2 * half)
                            .background(accentGreen, RoundedCornerShape(10.dp))
                            .testTag("laser_dodge_player")
                    )
                }
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // Each arrow tap moves the player a tenth of the width, so going from one edge
                    // to the other takes nine taps.
                    for ((tag, label, dx) in listOf(Triple("laser_dodge_left", "←", -0.1f), Triple("laser_dodge_right", "→", 0.1f))) {
                        Button(
                            onClick = { movePlayer(dx); if (isPlaying) SoundHelper.playTick() },
                            modifier = Modifier.size(66.dp).testTag(tag),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = classicWhite),
                            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                        ) {
                            Text(label, color = textNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // Shown before the first round and after a hit; the same card starts the next round.
            if (!isPlaying) {
                StartCard(
                    id = "laser_dodge",
                    headline = if (gameOver) "ZAPPED ⚡" else "LASER DODGE",
                    message = if (gameOver) "A laser caught you.\nScore: $score"
                    else "Drag or use the arrows to dodge the falling lasers. Each one you dodge scores a point.",
                    buttonText = if (gameOver) "PLAY AGAIN" else "START",
                    onPlay = ::startRound
                )
            }
        }
    }
}
