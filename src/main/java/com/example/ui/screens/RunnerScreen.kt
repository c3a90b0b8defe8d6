/*
 * Runs an endless runner: a block stands at a fixed x while obstacles scroll in from the right,
 * and each tap makes it jump. The composable keeps a RunnerWorld in state. A LaunchedEffect loop
 * replaces it with stepRunner's result every 16 ms, and taps go through jumpRunner. stepRunner
 * applies gravity, scrolls and scores obstacles, and adds the next one through nextRunnerObstacle.
 * It then asks runnerHits whether the round is over, which stops the loop. Horizontal positions
 * are fractions of the play area's width, and heights are fractions of its height.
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
import androidx.compose.ui.unit.dp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay
import kotlin.random.Random

// Geometry in fractions of the play area (x of its width, heights of its height)
const val RUNNER_X = 0.12f
const val RUNNER_W = 0.08f
const val RUNNER_H = 0.12f
const val RUNNER_OBSTACLE_W = 0.06f
/**
 * Obstacles are 0.1 tall, so feet above 0.1 clear one.
 */
const val RUNNER_OBSTACLE_H = 0.1f
/**
 * Top of the ground strip, measured down from the top of the area; heights are subtracted from it.
 */
const val RUNNER_GROUND = 0.85f
/**
 * With RUNNER_GRAVITY, this start velocity makes the runner peak at about 0.36 of the height and
 * land after about 40 ticks.
 */
private const val RUNNER_JUMP = 0.035f
/**
 * Taken off the velocity on each tick the runner stays in the air.
 */
private const val RUNNER_GRAVITY = 0.0018f

/** An obstacle on the ground: x of its left edge. */
data class RunnerObstacle(val x: Float, val passed: Boolean = false)

/** The whole round; height is how far the runner's feet are above the ground. */
data class RunnerWorld(
    val height: Float = 0f,
    val velocity: Float = 0f,
    val obstacles: List<RunnerObstacle> = listOf(RunnerObstacle(1f)),
    val score: Int = 0,
    val over: Boolean = false
)

@Composable
fun RunnerScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    var world by remember { mutableStateOf(RunnerWorld()) }
    /**
     * Together with world.over this picks the overlay; not playing and not over means before the
     * first round.
     */
    var isPlaying by remember { mutableStateOf(false) }

    fun newRound() {
        SoundHelper.playClick()
        world = RunnerWorld()
        isPlaying = true
    }

    fun jump() {
        // Taps are ignored between rounds and while airborne.
        if (!isPlaying || world.height > 0f) return
        SoundHelper.playTick()
        world = jumpRunner(world)
    }

    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            delay(16)
            val next = stepRunner(world)
            // The success sound plays on each tick that scored.
            if (next.score > world.score) SoundHelper.playSuccess()
            world = next
            if (next.over) {
                SoundHelper.playFailure()
                isPlaying = false
                // currentHighScore is the value seen when this effect launched, since the effect
                // restarts only on isPlaying changes.
                if (next.score > currentHighScore) onSaveHighScore(next.score)
            }
        }
    }

    /**
     * Arguments go in the order id, title, score, best, back, reset; during play ::newRound just
     * swaps in a new world under the running loop.
     */
    GameScreenFrame("runner", "ENDLESS RUNNER 🏃", world.score, maxOf(currentHighScore, world.score), onBack, ::newRound) {
        // weight(1f) gives the area the leftover height, so it is seldom square and is scaled by w
        // and h separately; each gesture jumps once on its first touch, so holding a finger down
        // does not repeat.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(28.dp))
                .background(pastelPurple)
                .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(28.dp))
                .testTag("runner_play_area")
                .pointerInput(Unit) { awaitEachGesture { awaitFirstDown(); jump() } }
        ) {
            val w = maxWidth
            val h = maxHeight
            Box(
                Modifier
                    .absoluteOffset(0.dp, h * RUNNER_GROUND)
                    .size(w, h * (1f - RUNNER_GROUND))
                    .background(pastelGreen)
                    .border(2.dp, accentGreen)
            )
            for (obstacle in world.obstacles) {
                // Each obstacle's top sits 0.1 of the height above the ground line.
                Box(
                    Modifier
                        .absoluteOffset(w * obstacle.x, h * (RUNNER_GROUND - RUNNER_OBSTACLE_H))
                        .size(w * RUNNER_OBSTACLE_W, h * RUNNER_OBSTACLE_H)
                        .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                        .background(accentPink)
                        .testTag("runner_obstacle")
                )
            }
            // The runner's top sits its own height plus its jump height above the ground; height
            // 0.2 on a 500 dp area puts it (0.85 - 0.12 - 0.2) × 500 = 265 dp from the top.
            Box(
                Modifier
                    .absoluteOffset(w * RUNNER_X, h * (RUNNER_GROUND - RUNNER_H - world.height))
                    .size(w * RUNNER_W, h * RUNNER_H)
                    .clip(RoundedCornerShape(10.dp))
                    .background(accentBlue)
                    .border(2.dp, textNavy, RoundedCornerShape(10.dp))
                    .testTag("runner_player")
            )
            // The card is drawn over the scene, so after a crash the last frame stays visible
            // behind it.
            if (!isPlaying) {
                Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                    StartCard(
                        id = "runner",
                        headline = if (world.over) "GAME OVER 💥" else "ENDLESS RUNNER 🏃",
                        message = if (world.over) "Tripped after clearing ${world.score} obstacles."
                        else "Tap to jump over the obstacles. They come faster as your score grows.",
                        buttonText = if (world.over) "PLAY AGAIN" else "START",
                        onPlay = ::newRound
                    )
                }
            }
        }
    }
}

// Obstacles move this far each tick, faster with every point up to a cap
fun runnerSpeed(score: Int): Float = minOf(0.008f + score * 0.0004f, 0.014f)

// A jump starts only from the ground
fun jumpRunner(world: RunnerWorld): RunnerWorld =
    if (world.height > 0f) world else world.copy(velocity = RUNNER_JUMP)

// One tick: the runner rises or falls back to the ground, the obstacles scroll left, each one the
// runner has passed scores once, a new one waits beyond the right edge and a touch ends the round.
fun stepRunner(world: RunnerWorld, random: Random = Random): RunnerWorld {
    // Height moves by the old velocity first; gravity applies only while still airborne, and
    // landing zeroes both height and velocity.
    var height = world.height + world.velocity
    val velocity = if (height > 0f) world.velocity - RUNNER_GRAVITY else 0f
    if (height <= 0f) height = 0f
    // Speed follows the score before this tick: 0.008 at 0, 0.010 at 5, and the 0.014 cap from 15
    // points on.
    val speed = runnerSpeed(world.score)
    var score = world.score
    var obstacles = world.obstacles.map { obstacle ->
        val moved = obstacle.copy(x = obstacle.x - speed)
        // A point is scored on the first tick an obstacle's right edge passes the runner's left
        // edge, that is when x drops below 0.06; the passed flag stops a second count.
        if (!moved.passed && moved.x + RUNNER_OBSTACLE_W < RUNNER_X) {
            score++
            moved.copy(passed = true)
        } else moved
    }.filter { it.x + RUNNER_OBSTACLE_W > 0f }
    // A new obstacle is added only when none waits at or beyond the right edge; at the start the
    // obstacle at 1 moves to 0.992, so on the first tick another is placed 0.7 to 1.2 beyond it.
    if (obstacles.none { it.x >= 1f }) obstacles = obstacles + nextRunnerObstacle(obstacles.lastOrNull()?.x ?: 1f, random)
    // The hit test uses this tick's new height and moved obstacles.
    return RunnerWorld(height, velocity, obstacles, score, runnerHits(height, obstacles))
}

// The next obstacle follows the last one by a random gap wide enough to land and jump again
fun nextRunnerObstacle(lastX: Float, random: Random = Random): RunnerObstacle =
    RunnerObstacle(maxOf(lastX, 0f) + 0.7f + random.nextFloat() * 0.5f)

// The runner touches an obstacle when their boxes overlap and its feet are below the top
fun runnerHits(height: Float, obstacles: List<RunnerObstacle>): Boolean = obstacles.any {
    // Overlap means the obstacle's x is between 0.06 and 0.20 while the feet are lower than the
    // obstacle's 0.1 height.
    it.x < RUNNER_X + RUNNER_W && it.x + RUNNER_OBSTACLE_W > RUNNER_X && height < RUNNER_OBSTACLE_H
}
