/*
 * Runs a bubble shooter on a fractional grid of 8 columns by 13 rows: 12 board rows plus the
 * shooter row. A tap aims one projectile from the shooter, and the loop moves it each tick with
 * flyBubbleProjectile until a cell is reported. placeBubbleShooterBubble then sticks it and pops
 * same-colour groups of three or more, and bubbleShooterWon decides whether play goes on. Popped
 * bubbles stay in the list, flagged, so every helper filters on isPopped first.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

// A grid of COLS x ROWS bubbles with one more row below for the shooter; positions are
// fractions of the play area.
const val BUBBLE_COLS = 8
const val BUBBLE_ROWS = 12
/**
 * Centre of the extra bottom row: 12.5 / 13 ≈ 0.96 of the height.
 */
const val BUBBLE_SHOOTER_Y = (BUBBLE_ROWS + 0.5f) / (BUBBLE_ROWS + 1)
/**
 * Distance a shot travels per tick; straight up with nothing in the way it reaches row 0 in about
 * 30 ticks.
 */
private const val BUBBLE_SPEED = 0.03f
private val bubbleShooterColors = listOf(accentPink, accentBlue, accentGreen, accentYellow)

/**
 * Result of placing a shot: the new board and how many bubbles popped, which is also the points
 * scored.
 */
data class BubbleShooterShot(val bubbles: List<GameBubble>, val popped: Int)

/**
 * Four full rows, 32 bubbles; index 13 becomes row 1, column 5.
 */
fun generateBubbleShooterRows(random: Random = Random) = List(4 * BUBBLE_COLS) {
    GameBubble(it / BUBBLE_COLS, it % BUBBLE_COLS, random.nextInt(bubbleShooterColors.size))
}

// The next colour is one still on the board, so every colour can be cleared.
fun nextBubbleShooterColor(bubbles: List<GameBubble>, random: Random = Random): Int =
    bubbles.filter { !it.isPopped }.map { it.colorIndex }.distinct().ifEmpty { bubbleShooterColors.indices.toList() }
        .let { it[random.nextInt(it.size)] }

// A shot from the shooter towards (x, y); none for a tap that does not point upwards.
fun aimBubbleProjectile(x: Float, y: Float, colorIndex: Int): Projectile? {
    val dx = x - 0.5f
    val dy = y - BUBBLE_SHOOTER_Y
    // Taps level with, below or only just above the shooter give no shot, which also keeps the
    // length below from being zero.
    if (dy > -0.05f) return null
    // Scales the aim to BUBBLE_SPEED per tick: a tap straight above at y ≈ 0.46 gives dy ≈ -0.5,
    // scale 0.06 and a velocity of (0, -0.03).
    val scale = BUBBLE_SPEED / sqrt(dx * dx + dy * dy)
    return Projectile(0.5f, BUBBLE_SHOOTER_Y, dx * scale, dy * scale, colorIndex)
}

/**
 * Maps a position to (row, column) in the 13-row grid: y = 0.2 gives row 2 and x = 0.99 gives
 * column 7; negative y maps to row 0 and the column is clamped into the board.
 */
private fun bubbleShooterCell(x: Float, y: Float) =
    (y * (BUBBLE_ROWS + 1)).toInt().coerceAtLeast(0) to
        (x * BUBBLE_COLS).toInt().coerceIn(0, BUBBLE_COLS - 1)

// One tick of a shot: it moves, bounces off the side walls and sticks in its cell at the top
// row or beside a bubble (in the cell it left, should it enter a bubble's).
fun flyBubbleProjectile(p: Projectile, bubbles: List<GameBubble>): Pair<Projectile, Pair<Int, Int>?> {
    val live = bubbles.filter { !it.isPopped }.map { it.row to it.col }.toSet()
    val edge = 0.5f / BUBBLE_COLS
    var x = p.x + p.vx
    var vx = p.vx
    // Bouncing clamps x to half a column from the wall and turns vx back inwards.
    if (x < edge) { x = edge; vx = abs(vx) }
    if (x > 1f - edge) { x = 1f - edge; vx = -abs(vx) }
    val moved = p.copy(x = x, y = p.y + p.vy, vx = vx)
    val cell = bubbleShooterCell(moved.x, moved.y)
    val (row, col) = cell
    val stuck = when {
        // Flying into an occupied cell backs the shot up to the cell it was in before this tick.
        cell in live -> bubbleShooterCell(p.x, p.y)
        // Otherwise it sticks where it is on reaching row 0, or when the cell above, left or right
        // holds a live bubble; a bubble below does not stop it.
        row == 0 || (row - 1 to col) in live || (row to col - 1) in live || (row to col + 1) in live -> cell
        else -> null
    }
    return moved to stuck
}

// The shot sticks at (row, col); a group of three or more of its colour pops, one point each.
fun placeBubbleShooterBubble(bubbles: List<GameBubble>, row: Int, col: Int, colorIndex: Int): BubbleShooterShot {
    // Any entry already at this cell, such as a popped bubble, is dropped first, so each cell
    // holds one entry.
    val placed = bubbles.filterNot { it.row == row && it.col == col } + GameBubble(row, col, colorIndex)
    val live = placed.filter { !it.isPopped }.associateBy { it.row to it.col }
    val group = mutableSetOf(row to col)
    // Breadth-first flood fill from the placed cell over same-colour neighbours above, below, left
    // and right; group.add returning false keeps a cell from being queued twice.
    val queue = ArrayDeque(group)
    while (queue.isNotEmpty()) {
        val (r, c) = queue.removeFirst()
        for (next in listOf(r - 1 to c, r + 1 to c, r to c - 1, r to c + 1)) {
            if (live[next]?.colorIndex == colorIndex && group.add(next)) queue.add(next)
        }
    }
    // A shot touching one bubble of its colour makes a group of 2, so nothing pops and nothing
    // scores.
    if (group.size < 3) return BubbleShooterShot(placed, 0)
    return BubbleShooterShot(placed.map { if ((it.row to it.col) in group) it.copy(isPopped = true) else it }, group.size)
}

// Won with the board cleared, lost with a bubble on the bottom row, null while playing.
fun bubbleShooterWon(bubbles: List<GameBubble>): Boolean? {
    val live = bubbles.filter { !it.isPopped }
    return when {
        // The empty check runs first, so a cleared board wins; otherwise any live bubble on row
        // 11, the last board row, loses.
        live.isEmpty() -> true
        live.any { it.row >= BUBBLE_ROWS - 1 } -> false
        else -> null
    }
}

@Composable
fun BubbleShooterScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    var isPlaying by remember { mutableStateOf(false) }
    var won by remember { mutableStateOf<Boolean?>(null) }
    var score by remember { mutableStateOf(0) }
    var bubbles by remember { mutableStateOf(generateBubbleShooterRows()) }
    var nextColor by remember { mutableStateOf(nextBubbleShooterColor(bubbles)) }
    var shot by remember { mutableStateOf<Projectile?>(null) }

    LaunchedEffect(score) {
        if (score > currentHighScore && score > 0) onSaveHighScore(score)
    }

    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            delay(16)
            val flying = shot ?: continue
            val (moved, cell) = flyBubbleProjectile(flying, bubbles)
            // Cleared when the shot sticks, which lets fire accept the next tap.
            shot = if (cell == null) moved else null
            if (cell == null) continue
            val placed = placeBubbleShooterBubble(bubbles, cell.first, cell.second, flying.colorIndex)
            bubbles = placed.bubbles
            score += placed.popped
            if (placed.popped > 0) SoundHelper.playSuccess()
            won = bubbleShooterWon(bubbles)
            // A finished round stops the loop and keeps the last preview colour; only a loss plays
            // the failure sound.
            if (won == null) nextColor = nextBubbleShooterColor(bubbles) else isPlaying = false
            if (won == false) SoundHelper.playFailure()
        }
    }

    fun startRound() {
        SoundHelper.playClick()
        score = 0
        bubbles = generateBubbleShooterRows()
        nextColor = nextBubbleShooterColor(bubbles)
        shot = null
        won = null
        isPlaying = true
    }

    fun fire(x: Float, y: Float) {
        if (!isPlaying || shot != null) return
        shot = aimBubbleProjectile(x, y, nextColor) ?: return
        SoundHelper.playTick()
    }

    GameScreenFrame(
        id = "bubble_shooter",
        title = "BUBBLE SHOOTER 🫧",
        score = score,
        best = maxOf(currentHighScore, score),
        onBack = onBack,
        onReset = ::startRound
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(28.dp))
                .background(classicWhite)
                .testTag("bubble_shooter_play_area")
                .pointerInput(Unit) {
                    detectTapGestures { fire(it.x / size.width, it.y / size.height) }
                },
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val cellW = size.width / BUBBLE_COLS
                val cellH = size.height / (BUBBLE_ROWS + 1)
                // Using 45% of the smaller cell side leaves a gap between neighbours, so 50 × 50
                // px cells give a radius of 22.5.
                val radius = minOf(cellW, cellH) * 0.45f
                // Marks the top of row 11; a bubble resting there ends the round.
                drawLine(pastelPink, Offset(0f, (BUBBLE_ROWS - 1) * cellH), Offset(size.width, (BUBBLE_ROWS - 1) * cellH), 3f)
                for (bubble in bubbles) {
                    if (bubble.isPopped) continue
                    drawCircle(bubbleShooterColors[bubble.colorIndex], radius, Offset((bubble.col + 0.5f) * cellW, (bubble.row + 0.5f) * cellH))
                }
                shot?.let { drawCircle(bubbleShooterColors[it.colorIndex], radius, Offset(it.x * size.width, it.y * size.height)) }
                val shooter = Offset(size.width / 2f, BUBBLE_SHOOTER_Y * size.height)
                drawCircle(textNavy, radius * 1.25f, shooter, style = Stroke(4f))
                if (shot == null) drawCircle(bubbleShooterColors[nextColor], radius, shooter)
            }
            if (!isPlaying) {
                Box(Modifier.padding(24.dp)) {
                    StartCard(
                        id = "bubble_shooter",
                        headline = mapOf(true to "BOARD CLEARED 🎉", false to "GAME OVER 💥")[won] ?: "BUBBLE SHOOTER",
                        message = if (won == null) "Tap to shoot; three of a colour pop." else "Score: $score",
                        buttonText = if (won == null) "START" else "PLAY AGAIN",
                        onPlay = ::startRound
                    )
                }
            }
        }
    }
}
