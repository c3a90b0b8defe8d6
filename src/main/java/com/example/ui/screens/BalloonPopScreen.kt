/*
 * Runs a balloon-popping game. A coroutine loop keyed on isPlaying, so that startRound starts it
 * and the end of a round stops it, ticks about every 16 ms. Each tick may add a balloon, moves all
 * balloons up with stepBalloons and takes one life per escape until isBalloonRoundOver reports
 * none left. Tapping a balloon removes it and scores a point. Positions are fractions of the play
 * area, so the helpers need no sizes and BoxWithConstraints scales them to dp when drawing.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay
import kotlin.random.Random

// Positions are fractions of the play area: a balloon is BALLOON_WIDTH of its width and
// BALLOON_HEIGHT of its height.
private const val BALLOON_WIDTH = 0.16f
private const val BALLOON_HEIGHT = 0.12f
private const val BALLOON_LIVES = 3
/**
 * Rise per tick: a balloon entering at y = 1 escapes once y drops below -0.12, after 140 ticks,
 * roughly 2.2 s at the 16 ms delay.
 */
private const val BALLOON_RISE_SPEED = 0.008f
/**
 * A new balloon every 50 ticks, about every 0.8 s.
 */
private const val BALLOON_SPAWN_TICKS = 50
private val balloonColors = listOf(accentPink, accentBlue, accentPurple, accentGreen, accentYellow)

/** A rising balloon: its left edge x and top edge y. */
data class Balloon(val id: Int, val x: Float, val y: Float, val color: Color)

/** One tick of rising: the balloons still in the air and how many escaped at the top. */
data class BalloonTick(val balloons: List<Balloon>, val escaped: Int)

@Composable
fun BalloonPopScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    var isPlaying by remember { mutableStateOf(false) }
    var gameOver by remember { mutableStateOf(false) }
    var score by remember { mutableStateOf(0) }
    var lives by remember { mutableStateOf(BALLOON_LIVES) }
    var balloons by remember { mutableStateOf(emptyList<Balloon>()) }

    // Also bound to the header reset; mid-round isPlaying is already true, so the loop effect is
    // not restarted and keeps its tick count.
    fun startRound() {
        SoundHelper.playClick()
        score = 0
        lives = BALLOON_LIVES
        balloons = emptyList()
        gameOver = false
        isPlaying = true
    }

    fun pop(id: Int) {
        // Balloons stay on screen after game over, so this guard stops taps made then from
        // scoring.
        if (!isPlaying) return
        balloons = balloons.filterNot { it.id == id }
        score += 1
        SoundHelper.playSuccess()
    }

    // Save a new best as soon as it is beaten
    LaunchedEffect(score) {
        if (score > currentHighScore) onSaveHighScore(score)
    }

    // Game loop: a balloon enters every BALLOON_SPAWN_TICKS ticks, then all balloons rise a step.
    LaunchedEffect(isPlaying) {
        var ticks = 0
        while (isPlaying) {
            delay(16)
            // The tick count doubles as the balloon id (0, 50, 100 and so on), unique within a run
            // and used as its composition key; tick 0 spawns a balloon at once.
            if (ticks % BALLOON_SPAWN_TICKS == 0) balloons = balloons + spawnBalloon(ticks)
            ticks++
            val tick = stepBalloons(balloons)
            balloons = tick.balloons
            if (tick.escaped > 0) {
                // Clamped at 0 because two escapes with one life left would go negative, and
                // repeat in the hearts line rejects a negative count.
                lives = (lives - tick.escaped).coerceAtLeast(0)
                SoundHelper.playTick()
                if (isBalloonRoundOver(lives)) {
                    // The while condition sees this on its next check and the loop ends.
                    isPlaying = false
                    gameOver = true
                    SoundHelper.playFailure()
                }
            }
        }
    }

    GameScreenFrame(
        id = "balloon",
        title = "BALLOON POP 🎈",
        score = score,
        best = maxOf(currentHighScore, score),
        onBack = onBack,
        onReset = ::startRound
    ) {
        // With 1 life left this shows one red heart and two white ones.
        Text(
            text = "❤️".repeat(lives) + "🤍".repeat(BALLOON_LIVES - lives),
            fontSize = 18.sp,
            modifier = Modifier.padding(bottom = 8.dp).testTag("balloon_lives")
        )

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(28.dp))
                .background(pastelBlue)
                .testTag("balloon_play_area"),
            contentAlignment = Alignment.Center
        ) {
            val areaWidth = maxWidth
            val areaHeight = maxHeight
            Box(Modifier.fillMaxSize()) {
                // key(balloon.id) keeps each balloon's Box tied to its id as the list is rebuilt
                // every tick and items are popped.
                balloons.forEach { balloon ->
                    key(balloon.id) {
                        // x and y are the left and top edges scaled by the area size; at y = 1 a
                        // new balloon sits just below the visible area and the clip hides it.
                        Box(
                            modifier = Modifier
                                .offset(x = areaWidth * balloon.x, y = areaHeight * balloon.y)
                                .size(areaWidth * BALLOON_WIDTH, areaHeight * BALLOON_HEIGHT)
                                .clip(CircleShape)
                                .background(balloon.color)
                                .clickable { pop(balloon.id) }
                                .testTag("balloon_balloon")
                        )
                    }
                }
            }

            if (!isPlaying) {
                Box(Modifier.padding(20.dp)) {
                    StartCard(
                        id = "balloon",
                        headline = if (gameOver) "GAME OVER 🎈" else "BALLOON POP",
                        message = if (gameOver) "Too many balloons got away. Score: $score"
                        else "Tap the balloons before they float away. Three escapes end the round.",
                        buttonText = if (gameOver) "PLAY AGAIN" else "START",
                        onPlay = ::startRound
                    )
                }
            }
        }
    }
}

/** A new balloon just below the play area, at a random place across it and in a random colour. */
fun spawnBalloon(id: Int, random: Random = Random): Balloon =
    Balloon(id, random.nextFloat() * (1f - BALLOON_WIDTH), 1f, balloonColors[random.nextInt(balloonColors.size)])

/** Moves every balloon up by [speed]; one whose bottom has passed the top edge escapes. */
fun stepBalloons(balloons: List<Balloon>, speed: Float = BALLOON_RISE_SPEED): BalloonTick {
    val moved = balloons.map { it.copy(y = it.y - speed) }
    // A balloon stays in the air while y + BALLOON_HEIGHT > 0, meaning part of it is still inside:
    // y = -0.115 stays, y = -0.123 escapes.
    val inAir = moved.filter { it.y + BALLOON_HEIGHT > 0f }
    // Escapes are counted as the balloons the filter dropped.
    return BalloonTick(inAir, moved.size - inAir.size)
}

/** The round ends when no lives are left. */
fun isBalloonRoundOver(lives: Int): Boolean = lives <= 0
