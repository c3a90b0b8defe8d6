/*
 * Runs a tap-to-flap game whose whole state is one immutable FlappyWorld. A coroutine loop, tied
 * to isPlaying, replaces the world about every 16 ms with stepFlappy's result. stepFlappy applies
 * gravity, scrolls and scores pipes, spawns new ones and sets over on a collision. A tap replaces
 * the world with flapFlappy's, which only resets the velocity, so the next tick starts from that.
 * All geometry is in fractions of the play area. The screen turns it into dp through
 * BoxWithConstraints' maxWidth and maxHeight.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay
import kotlin.random.Random

// Geometry in fractions of the play area (x of its width, y of its height, y downwards)
const val FLAPPY_BIRD_X = 0.25f
// Half the bird's width and half its height, about equal on a phone's play area
const val FLAPPY_BIRD_RX = 0.05f
/**
 * The bird spans y ± 0.035 and x 0.2 to 0.3; both drawing and collision use these bounds.
 */
const val FLAPPY_BIRD_RY = 0.035f
/**
 * Matches the first pipe's gap centre, so flying level at the start lines up with the first
 * opening.
 */
const val FLAPPY_START_Y = 0.45f
/**
 * Pipe width as a fraction of the area's width.
 */
const val FLAPPY_PIPE_W = 0.14f
/**
 * The gap spans gapY ± 0.15.
 */
const val FLAPPY_GAP = 0.3f
/**
 * The ground strip fills the area from 0.9 to the bottom. Lower pipes end at this line, and
 * touching it ends the round.
 */
const val FLAPPY_GROUND = 0.9f
/**
 * A pipe is added once the last one is left of x 0.4, so pipes are about 0.6 of the width apart.
 */
const val FLAPPY_SPACING = 0.6f
/**
 * A pipe takes 1.14 / 0.005, about 228 ticks (roughly 3.6 s), to cross from the right edge until
 * it is fully gone.
 */
const val FLAPPY_SPEED = 0.005f
/**
 * Added to the velocity each tick, and the velocity is then added to y.
 */
private const val FLAPPY_GRAVITY = 0.0007f
/**
 * After a flap, the velocity climbs back to 0 in about 14 ticks, over which the bird rises about
 * 0.067 of the height.
 */
private const val FLAPPY_KICK = -0.01f

/** A pipe pair: x of its left edge and the middle of its gap. */
data class FlappyPipe(val x: Float, val gapY: Float, val passed: Boolean = false)

/** The whole round; the first gap lines up with the bird's start. */
data class FlappyWorld(
    val birdY: Float = FLAPPY_START_Y,
    val velocity: Float = 0f,
    val pipes: List<FlappyPipe> = listOf(FlappyPipe(1f, FLAPPY_START_Y)),
    val score: Int = 0,
    val over: Boolean = false
)

/**
 * Unlike a game that saves on every point, this one saves only once, at the end of a round.
 */
@Composable
fun FlappyScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    var world by remember { mutableStateOf(FlappyWorld()) }
    /**
     * Kept apart from world.over: before the first round both are false, and after a crash
     * isPlaying is false while over is true.
     */
    var isPlaying by remember { mutableStateOf(false) }

    /**
     * A fresh FlappyWorld restores the bird, the first pipe and score 0. Called mid-round, the
     * running loop simply continues from the new world.
     */
    fun newRound() {
        SoundHelper.playClick()
        world = FlappyWorld()
        isPlaying = true
    }

    /**
     * Taps between rounds do nothing, so the bird stays still behind the start card.
     */
    fun flap() {
        if (!isPlaying) return
        SoundHelper.playTick()
        world = flapFlappy(world)
    }

    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            delay(16)
            // Each step starts from the current world, so a flap made between ticks takes effect
            // on the next one.
            val next = stepFlappy(world)
            // The score rises by at most one per tick, since pipes are about 0.6 apart; this plays
            // one success sound per pipe.
            if (next.score > world.score) SoundHelper.playSuccess()
            world = next
            // The crashed world is stored first, so the card can report its score. Clearing
            // isPlaying ends the loop.
            if (next.over) {
                SoundHelper.playFailure()
                isPlaying = false
                if (next.score > currentHighScore) onSaveHighScore(next.score)
            }
        }
    }

    /**
     * Positional arguments: id, title, score, the live best, back, and reset.
     */
    GameScreenFrame("flappy", "FLAPPY BIRD 🐦", world.score, maxOf(currentHighScore, world.score), onBack, ::newRound) {
        // BoxWithConstraints provides maxWidth and maxHeight, which turn every fraction below into
        // a dp offset or size.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(28.dp))
                .background(pastelBlue)
                .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(28.dp))
                .testTag("flappy_play_area")
                .pointerInput(Unit) { awaitEachGesture { awaitFirstDown(); flap() } }
        ) {
            val w = maxWidth
            val h = maxHeight
            for (pipe in world.pipes) {
                // For example, gapY 0.45 gives an upper pipe from 0 to 0.3 and a lower one from
                // 0.6 down to the ground at 0.9.
                val top = pipe.gapY - FLAPPY_GAP / 2
                val bottom = pipe.gapY + FLAPPY_GAP / 2
                FlappyBlock(w * pipe.x, 0.dp, w * FLAPPY_PIPE_W, h * top)
                FlappyBlock(w * pipe.x, h * bottom, w * FLAPPY_PIPE_W, h * (FLAPPY_GROUND - bottom))
            }
            // The ground strip starts at 0.9 of the height and fills the rest.
            Box(
                Modifier
                    .absoluteOffset(0.dp, h * FLAPPY_GROUND)
                    .size(w, h * (1f - FLAPPY_GROUND))
                    .background(pastelYellow)
                    .border(2.dp, accentGreen)
            )
            // The offset puts the top-left corner at x 0.2 and birdY − 0.035. The size is twice
            // each half extent, and the circle clip turns the box into an oval.
            Box(
                Modifier
                    .absoluteOffset(w * (FLAPPY_BIRD_X - FLAPPY_BIRD_RX), h * (world.birdY - FLAPPY_BIRD_RY))
                    .size(w * FLAPPY_BIRD_RX * 2, h * FLAPPY_BIRD_RY * 2)
                    .clip(CircleShape)
                    .background(accentYellow)
                    .border(2.dp, textNavy, CircleShape)
                    .testTag("flappy_bird")
            ) {
                // The eye sits in the top-right corner, so the bird faces right.
                Box(Modifier.align(Alignment.TopEnd).padding(top = 7.dp, end = 7.dp).size(6.dp).background(textNavy, CircleShape))
            }
            // Shown before the first round and after a crash; world.over picks the wording.
            if (!isPlaying) {
                Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                    StartCard(
                        id = "flappy",
                        headline = if (world.over) "GAME OVER 💥" else "FLAPPY BIRD 🐦",
                        message = if (world.over) "The bird crashed after ${world.score} pipes."
                        else "Tap the sky to flap and fly through the gaps between the pipes.",
                        buttonText = if (world.over) "PLAY AGAIN" else "START",
                        onPlay = ::newRound
                    )
                }
            }
        }
    }
}

@Composable
private fun FlappyBlock(x: Dp, y: Dp, width: Dp, height: Dp) {
    // Draws a pipe part from dp values computed by the caller; it has no game logic.
    Box(
        Modifier
            .absoluteOffset(x, y)
            .size(width, height)
            .clip(RoundedCornerShape(6.dp))
            .background(accentGreen)
            .border(2.dp, Color(0xFF047857), RoundedCornerShape(6.dp))
    )
}

// A tap sets the bird rising, whatever its fall speed
fun flapFlappy(world: FlappyWorld): FlappyWorld = world.copy(velocity = FLAPPY_KICK)

// One tick: gravity pulls the bird, the pipes scroll left, each pipe whose right edge clears the
// bird scores once, a new pipe enters at the right edge and any touch ends the round.
fun stepFlappy(world: FlappyWorld, random: Random = Random): FlappyWorld {
    // Gravity changes the velocity before the position, so the new velocity already moves the bird
    // this tick.
    val velocity = world.velocity + FLAPPY_GRAVITY
    val birdY = world.birdY + velocity
    var score = world.score
    // A pipe scores once its right edge is left of the bird's left edge, at x + 0.14 < 0.2, so at
    // x < 0.06. The passed flag stops it scoring again. The filter then drops a pipe once its
    // right edge reaches 0.
    var pipes = world.pipes.map { pipe ->
        val moved = pipe.copy(x = pipe.x - FLAPPY_SPEED)
        if (!moved.passed && moved.x + FLAPPY_PIPE_W < FLAPPY_BIRD_X - FLAPPY_BIRD_RX) {
            score++
            moved.copy(passed = true)
        } else moved
    }.filter { it.x + FLAPPY_PIPE_W > 0f }
    // The first pipe falls below x 0.4 after about 120 ticks. New gaps are centred between y 0.2
    // and 0.7, so each opening lies at least 0.05 from the top and from the ground.
    if (pipes.isEmpty() || pipes.last().x < 1f - FLAPPY_SPACING) pipes = pipes + spawnFlappyPipe(random)
    // Collision is tested at the new bird position against the already scrolled pipes, including
    // one just spawned.
    return FlappyWorld(birdY, velocity, pipes, score, flappyHits(birdY, pipes))
}

// A pipe at the right edge with its gap anywhere from near the top to near the ground
fun spawnFlappyPipe(random: Random = Random): FlappyPipe =
    FlappyPipe(1f, FLAPPY_GAP / 2 + 0.05f + random.nextFloat() * (FLAPPY_GROUND - FLAPPY_GAP - 0.1f))

// The bird, as the box around its oval, touches the top, the ground or a pipe outside its gap
fun flappyHits(birdY: Float, pipes: List<FlappyPipe>): Boolean {
    // Hits the top when birdY ≤ 0.035 and the ground when birdY ≥ 0.865.
    if (birdY - FLAPPY_BIRD_RY <= 0f || birdY + FLAPPY_BIRD_RY >= FLAPPY_GROUND) return true
    // Overlaps a pipe horizontally while 0.06 < x < 0.3. It is then a hit if the bird's box
    // reaches past either gap edge. For example, with gapY 0.45 the gap is 0.3 to 0.6, and birdY
    // 0.32 puts the bird's top at 0.285, which is a hit.
    return pipes.any { pipe ->
        FLAPPY_BIRD_X + FLAPPY_BIRD_RX > pipe.x && FLAPPY_BIRD_X - FLAPPY_BIRD_RX < pipe.x + FLAPPY_PIPE_W &&
            (birdY - FLAPPY_BIRD_RY < pipe.gapY - FLAPPY_GAP / 2 || birdY + FLAPPY_BIRD_RY > pipe.gapY + FLAPPY_GAP / 2)
    }
}
