package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import kotlin.random.Random

// Cells on each side of the square board
const val SNAKE_GRID = 15

// The snake moves one cell every this many milliseconds
private const val SNAKE_TICK_MS = 150L

enum class SnakeDirection(val dx: Int, val dy: Int) { UP(0, -1), DOWN(0, 1), LEFT(-1, 0), RIGHT(1, 0) }

data class SnakeCell(val x: Int, val y: Int)

/** The outcome of one tick: the snake after it (head first), whether it ate and whether it crashed. */
data class SnakeStep(val snake: List<SnakeCell>, val ate: Boolean, val crashed: Boolean)

@Composable
fun SnakeScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    var snake by remember { mutableStateOf(snakeStart()) }
    var food by remember { mutableStateOf(snakeFirstFood()) }
    // The direction of the last move, and the one the next move takes
    var moving by remember { mutableStateOf(SnakeDirection.RIGHT) }
    var wanted by remember { mutableStateOf(SnakeDirection.RIGHT) }
    var score by remember { mutableStateOf(0) }
    var isPlaying by remember { mutableStateOf(false) }
    var gameOver by remember { mutableStateOf(false) }

    fun newRound() {
        SoundHelper.playClick()
        snake = snakeStart()
        food = snakeFirstFood()
        moving = SnakeDirection.RIGHT
        wanted = SnakeDirection.RIGHT
        score = 0
        gameOver = false
        isPlaying = true
    }

    fun endRound() {
        SoundHelper.playFailure()
        gameOver = true
        isPlaying = false
        if (score > currentHighScore) onSaveHighScore(score)
    }

    fun turn(direction: SnakeDirection) {
        if (!isPlaying) return
        SoundHelper.playTick()
        // Checked against the last move, so two quick turns cannot reverse the snake either
        wanted = turnSnake(moving, direction)
    }

    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            delay(SNAKE_TICK_MS)
            val step = moveSnake(snake, wanted, food)
            moving = wanted
            if (step.crashed) {
                endRound()
                break
            }
            snake = step.snake
            if (step.ate) {
                score++
                SoundHelper.playSuccess()
                // A board filled by the snake leaves no cell for food and ends the round
                val next = placeSnakeFood(snake)
                if (next == null) endRound() else food = next
            }
        }
    }

    GameScreenFrame("snake", "SNAKE 🐍", score, maxOf(currentHighScore, score), onBack, ::newRound) {
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center
        ) {
            Canvas(
                modifier = Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(24.dp))
                    .background(classicWhite)
                    .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(24.dp))
                    .testTag("snake_play_area")
            ) {
                val cell = size.width / SNAKE_GRID
                for (x in 0 until SNAKE_GRID) for (y in 0 until SNAKE_GRID) {
                    if ((x + y) % 2 == 0) {
                        drawRect(pastelGreen.copy(alpha = 0.5f), Offset(x * cell, y * cell), Size(cell, cell))
                    }
                }
                drawCircle(accentPink, cell * 0.4f, Offset((food.x + 0.5f) * cell, (food.y + 0.5f) * cell))
                snake.forEachIndexed { i, part ->
                    drawRoundRect(
                        color = if (i == 0) Color(0xFF047857) else accentGreen,
                        topLeft = Offset(part.x * cell + 1f, part.y * cell + 1f),
                        size = Size(cell - 2f, cell - 2f),
                        cornerRadius = CornerRadius(cell * 0.3f)
                    )
                }
            }
            if (!isPlaying) {
                Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                    StartCard(
                        id = "snake",
                        headline = if (gameOver) "GAME OVER 💥" else "SNAKE 🐍",
                        message = if (gameOver) "The snake crashed. Apples eaten: $score."
                        else "Steer with the arrows, eat the apples and keep clear of the walls and your own tail.",
                        buttonText = if (gameOver) "PLAY AGAIN" else "START",
                        onPlay = ::newRound
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            SnakeArrow("snake_left", "←") { turn(SnakeDirection.LEFT) }
            SnakeArrow("snake_up", "↑") { turn(SnakeDirection.UP) }
            SnakeArrow("snake_down", "↓") { turn(SnakeDirection.DOWN) }
            SnakeArrow("snake_right", "→") { turn(SnakeDirection.RIGHT) }
        }
    }
}

@Composable
private fun SnakeArrow(tag: String, label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.size(64.dp).testTag(tag),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = classicWhite),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0)),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 1.dp)
    ) {
        Text(label, color = textNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

// Three cells in the middle row, head first, facing right
fun snakeStart(): List<SnakeCell> =
    listOf(SnakeCell(4, SNAKE_GRID / 2), SnakeCell(3, SNAKE_GRID / 2), SnakeCell(2, SNAKE_GRID / 2))

// The first apple of a round lies ahead of the snake in its row
private fun snakeFirstFood() = SnakeCell(10, SNAKE_GRID / 2)

// A turn straight back into the body keeps the current direction
fun turnSnake(moving: SnakeDirection, wanted: SnakeDirection): SnakeDirection =
    if (moving.dx + wanted.dx == 0 && moving.dy + wanted.dy == 0) moving else wanted

// Moves the head one cell. Eating keeps the tail, so the snake grows by one. A wall or the body
// crashes it; the tail cell counts as free when the tail moves away this tick.
fun moveSnake(snake: List<SnakeCell>, direction: SnakeDirection, food: SnakeCell, grid: Int = SNAKE_GRID): SnakeStep {
    val head = snake.first()
    val next = SnakeCell(head.x + direction.dx, head.y + direction.dy)
    val ate = next == food
    val body = if (ate) snake else snake.dropLast(1)
    val crashed = next.x !in 0 until grid || next.y !in 0 until grid || next in body
    return if (crashed) SnakeStep(snake, false, true) else SnakeStep(listOf(next) + body, ate, false)
}

// A random free cell for the next apple, or null when the snake fills the board
fun placeSnakeFood(snake: List<SnakeCell>, grid: Int = SNAKE_GRID, random: Random = Random): SnakeCell? {
    val free = (0 until grid * grid).map { SnakeCell(it % grid, it / grid) }.filter { it !in snake }
    return if (free.isEmpty()) null else free[random.nextInt(free.size)]
}
