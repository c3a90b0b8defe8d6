/*
 * Runs a coin-catching game. A coroutine loop keyed on isPlaying, started by startRound and
 * stopped at the end of a round, ticks about every 16 ms. Each tick may add a coin above the area,
 * then moves all coins down with stepCoins, which sorts them into caught, still falling and missed
 * against the collector's position. Catches add to the score; misses count towards
 * COIN_MAX_MISSES, which ends the round. Two buttons shift the collector by a fixed step, and the
 * Canvas scales the fractional positions when drawing.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.random.Random

// Positions are fractions of the play area: a coin is COIN_SIZE wide and tall, and the
// collector is COIN_COLLECTOR_WIDTH wide, with its top at COIN_COLLECTOR_TOP.
private const val COIN_SIZE = 0.08f
/**
 * The collector's centre is clamped to 0.12–0.88 so all of it stays inside the area.
 */
private const val COIN_COLLECTOR_WIDTH = 0.24f
private const val COIN_COLLECTOR_TOP = 0.92f
private const val COIN_MAX_MISSES = 3
/**
 * A coin spawned at y = -0.08 reaches the collector (y ≥ 0.84) after 92 ticks, about 1.5 s at 16
 * ms a tick.
 */
private const val COIN_FALL_SPEED = 0.01f
/**
 * One coin every 45 ticks, about 0.7 s.
 */
private const val COIN_SPAWN_TICKS = 45
/**
 * From the centre, three presses right reach 0.86 and a fourth stops at 0.88.
 */
private const val COIN_MOVE_STEP = 0.12f

/** A falling coin: the centre x and the top edge y. */
data class CoinDrop(val x: Float, val y: Float)

/** One tick of falling: the coins still falling, how many were caught and how many missed. */
data class CoinTick(val coins: List<CoinDrop>, val caught: Int, val missed: Int)

@Composable
fun CoinScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    var isPlaying by remember { mutableStateOf(false) }
    var gameOver by remember { mutableStateOf(false) }
    var score by remember { mutableStateOf(0) }
    var missed by remember { mutableStateOf(0) }
    var collectorX by remember { mutableStateOf(0.5f) }
    var coins by remember { mutableStateOf(emptyList<CoinDrop>()) }

    /**
     * Also bound to the header reset; mid-round isPlaying is already true, so the loop keeps
     * running and its tick count is not reset.
     */
    fun startRound() {
        SoundHelper.playClick()
        score = 0
        missed = 0
        collectorX = 0.5f
        coins = emptyList()
        gameOver = false
        isPlaying = true
    }

    fun move(dx: Float) {
        if (!isPlaying) return
        collectorX = (collectorX + dx).coerceIn(COIN_COLLECTOR_WIDTH / 2, 1f - COIN_COLLECTOR_WIDTH / 2)
        // The tick plays on every press while playing, even when the clamp leaves the collector
        // where it was.
        SoundHelper.playTick()
    }

    // Save a new best as soon as it is beaten
    LaunchedEffect(score) {
        if (score > currentHighScore) onSaveHighScore(score)
    }

    // Game loop: a coin enters every COIN_SPAWN_TICKS ticks, then all coins fall one step.
    LaunchedEffect(isPlaying) {
        var ticks = 0
        while (isPlaying) {
            delay(16)
            // The post-increment tests the old count, so the first coin appears on tick 0 and then
            // every 45 ticks.
            if (ticks++ % COIN_SPAWN_TICKS == 0) coins = coins + spawnCoin()
            // collectorX is read fresh each tick, so a button press affects the very next catch
            // test.
            val tick = stepCoins(coins, collectorX)
            coins = tick.coins
            if (tick.caught > 0) {
                score += tick.caught
                // One sound per tick, however many coins were caught together.
                SoundHelper.playSuccess()
            }
            if (tick.missed > 0) {
                missed += tick.missed
                SoundHelper.playTick()
                // Misses add up across the round; the third ends it, and the loop stops at its
                // next while check.
                if (isCoinRoundOver(missed)) {
                    isPlaying = false
                    gameOver = true
                    SoundHelper.playFailure()
                }
            }
        }
    }

    GameScreenFrame(
        id = "coin",
        title = "COIN COLLECTOR 🪙",
        score = score,
        best = maxOf(currentHighScore, score),
        onBack = onBack,
        onReset = ::startRound
    ) {
        Text(
            text = "Missed: $missed / $COIN_MAX_MISSES",
            color = textMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 8.dp).testTag("coin_missed")
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(28.dp))
                .background(classicWhite)
                .testTag("coin_play_area"),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                coins.forEach {
                    // y is the coin's top edge, so the centre is half a coin lower.
                    val centre = Offset(it.x * w, (it.y + COIN_SIZE / 2) * h)
                    // The radius uses the shorter side so coins stay round; on a wide area they
                    // look smaller than the COIN_SIZE width used in the catch test.
                    drawCircle(accentYellow, radius = COIN_SIZE * minOf(w, h) / 2, center = centre)
                    drawCircle(pastelYellow, radius = COIN_SIZE * minOf(w, h) / 4, center = centre)
                }
                // topLeft turns the collector's centre into its left edge, so a centre of 0.5
                // starts it at 0.38 of the width.
                drawRoundRect(
                    color = accentGreen,
                    topLeft = Offset((collectorX - COIN_COLLECTOR_WIDTH / 2) * w, COIN_COLLECTOR_TOP * h),
                    size = Size(COIN_COLLECTOR_WIDTH * w, (1f - COIN_COLLECTOR_TOP) * h),
                    cornerRadius = CornerRadius(12f)
                )
            }

            if (!isPlaying) {
                Box(Modifier.padding(20.dp)) {
                    StartCard(
                        id = "coin",
                        headline = if (gameOver) "GAME OVER 💸" else "COIN COLLECTOR",
                        message = if (gameOver) "Three coins got away. Score: $score"
                        else "Move left and right to catch the falling coins. Miss three and the round ends.",
                        buttonText = if (gameOver) "PLAY AGAIN" else "START",
                        onPlay = ::startRound
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            CoinMoveButton("coin_left", "←") { move(-COIN_MOVE_STEP) }
            CoinMoveButton("coin_right", "→") { move(COIN_MOVE_STEP) }
        }
    }
}

/**
 * A fixed-size white arrow button whose tag identifies it in UI tests.
 */
@Composable
private fun CoinMoveButton(tag: String, label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.size(width = 110.dp, height = 66.dp).testTag(tag),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = classicWhite),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        Text(label, color = textNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/** A new coin just above the play area, at a random place across it. */
fun spawnCoin(random: Random = Random): CoinDrop =
    CoinDrop(COIN_SIZE / 2 + random.nextFloat() * (1f - COIN_SIZE), -COIN_SIZE)

/**
 * Moves every coin down by [speed]. A coin whose bottom has reached the collector's top while
 * it overlaps the collector across is caught; one whose top has passed the bottom edge is missed.
 */
fun stepCoins(coins: List<CoinDrop>, collectorX: Float, speed: Float = COIN_FALL_SPEED): CoinTick {
    val moved = coins.map { it.copy(y = it.y + speed) }
    val (caught, rest) = moved.partition {
        // Caught when the bottom has reached the collector's top, the top is still above the
        // bottom edge and the centres are less than (0.24 + 0.08) / 2 = 0.16 apart across. With
        // the collector at 0.5, a coin at 0.65 is caught and one at 0.67 is not. A coin passing
        // beside the collector can still be caught on any later tick until y reaches 1.
        it.y + COIN_SIZE >= COIN_COLLECTOR_TOP && it.y < 1f && abs(it.x - collectorX) < (COIN_COLLECTOR_WIDTH + COIN_SIZE) / 2
    }
    val falling = rest.filter { it.y < 1f }
    // Missed coins are those whose top reached the bottom edge this tick.
    return CoinTick(falling, caught.size, rest.size - falling.size)
}

/** The round ends once COIN_MAX_MISSES coins have been missed. */
fun isCoinRoundOver(missed: Int): Boolean = missed >= COIN_MAX_MISSES
