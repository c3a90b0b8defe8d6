/*
 * Runs a tower-stacking game. A 16 ms loop slides the top block across with slideStackBlock,
 * bouncing at the edges, and a tap on the play area trims it with cutStackBlock against the
 * tower's top block. A trimmed block is pushed onto the tower, and a new block of its width starts
 * at the left edge; a complete miss ends the round. Sizes and positions are fractions of the
 * width, and the Canvas draws the last ten blocks plus the sliding one from the bottom up.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay

// Blocks are spans of the play area's width: left edge and width, both fractions.
data class StackBlock(val left: Float, val width: Float)

/**
 * The first block of every round, half the width and centred. The sliding block begins as a copy
 * of it placed at the left edge.
 */
val stackBaseBlock = StackBlock(0.25f, 0.5f)
/**
 * The width fraction moved per tick; a half-width block crosses from edge to edge in 50 ticks.
 */
private const val STACK_SPEED = 0.01f
/**
 * The number of tower rows drawn. The canvas splits its height into this plus 2 rows, leaving one
 * for the sliding block and one empty row above it.
 */
private const val STACK_VISIBLE_ROWS = 10
private val stackColors = listOf(accentBlue, accentPurple, accentPink, accentYellow, accentGreen)

// One tick of the sliding block: it moves by dx and turns back at either side.
fun slideStackBlock(block: StackBlock, dx: Float): Pair<StackBlock, Float> {
    val left = block.left + dx
    return when {
        // Past an edge, the block is clamped to that edge and the direction flips; the returned
        // pair feeds the next call. For example, width 0.5 at 0.495 with dx 0.01 gives 0.505 >
        // 0.5, so left becomes 0.5 and dx becomes -0.01.
        left < 0f -> block.copy(left = 0f) to -dx
        left > 1f - block.width -> block.copy(left = 1f - block.width) to -dx
        else -> block.copy(left = left) to dx
    }
}

// The dropped block keeps only the part over the top block; null when it misses it entirely.
fun cutStackBlock(dropped: StackBlock, top: StackBlock): StackBlock? {
    // Takes the overlap of the two spans: the larger left edge and the smaller right edge. For
    // example, dropped 0.1..0.6 over 0.25..0.75 gives left 0.25 and width 0.35.
    val left = maxOf(dropped.left, top.left)
    val right = minOf(dropped.left + dropped.width, top.left + top.width)
    // An overlap of 0.001 or less counts as a miss, which also covers disjoint spans where right -
    // left is negative. A kept block is never wider than either input, so the tower only narrows.
    return if (right - left > 0.001f) StackBlock(left, right - left) else null
}

@Composable
fun StackScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    var isPlaying by remember { mutableStateOf(false) }
    var gameOver by remember { mutableStateOf(false) }
    var score by remember { mutableStateOf(0) }
    // tower always holds at least the base block, so tower.last() in drop() always has a block to
    // cut against.
    var tower by remember { mutableStateOf(listOf(stackBaseBlock)) }
    var moving by remember { mutableStateOf(stackBaseBlock.copy(left = 0f)) }
    // The signed per-tick step: +0.01 moves right, and -0.01 follows a bounce.
    var direction by remember { mutableStateOf(STACK_SPEED) }

    LaunchedEffect(score) {
        if (score > currentHighScore && score > 0) onSaveHighScore(score)
    }

    // Only the slide runs in this loop; cutting happens on tap, outside it. Turning isPlaying off
    // ends the loop.
    LaunchedEffect(isPlaying) {
        while (isPlaying) {
            delay(16)
            val (slid, dx) = slideStackBlock(moving, direction)
            moving = slid
            direction = dx
        }
    }

    fun startRound() {
        SoundHelper.playClick()
        score = 0
        tower = listOf(stackBaseBlock)
        moving = stackBaseBlock.copy(left = 0f)
        direction = STACK_SPEED
        gameOver = false
        isPlaying = true
    }

    fun drop() {
        if (!isPlaying) return
        // The block's position at the moment of the tap decides how much of it survives over the
        // current top.
        val placed = cutStackBlock(moving, tower.last())
        if (placed == null) {
            gameOver = true
            isPlaying = false
            SoundHelper.playFailure()
            return
        }
        tower = tower + placed
        score += 1
        // The next block takes the trimmed width and always starts from the left edge moving
        // right, whatever the last direction was.
        moving = placed.copy(left = 0f)
        direction = STACK_SPEED
        SoundHelper.playTick()
    }

    GameScreenFrame(
        id = "stack",
        title = "STACK TOWER 🧱",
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
                .background(pastelBlue)
                .testTag("stack_play_area")
                .clickable { drop() },
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val rowH = size.height / (STACK_VISIBLE_ROWS + 2)
                // The top blocks are shown, with the sliding block one row above them.
                val first = (tower.size - STACK_VISIBLE_ROWS).coerceAtLeast(0)
                // Row 0 is the bottom row. Colour follows the tower index, so a block keeps its
                // colour when older blocks scroll out of view.
                fun drawBlock(block: StackBlock, row: Int, index: Int) {
                    drawRoundRect(
                        color = stackColors[index % stackColors.size],
                        topLeft = Offset(block.left * size.width, size.height - (row + 1) * rowH),
                        size = Size(block.width * size.width, rowH - 3f),
                        cornerRadius = CornerRadius(6f, 6f)
                    )
                }
                // For example, with 14 blocks, first is 4, blocks 4..13 fill rows 0..9, and the
                // sliding block goes in row 10.
                for (i in first until tower.size) drawBlock(tower[i], i - first, i)
                // The sliding block is hidden between rounds; its index, tower.size, gives it the
                // next colour in turn.
                if (isPlaying) drawBlock(moving, tower.size - first, tower.size)
            }
            if (!isPlaying) {
                Box(Modifier.padding(24.dp)) {
                    StartCard(
                        id = "stack",
                        headline = if (gameOver) "TOWER TOPPLED 💥" else "STACK TOWER",
                        message = if (gameOver) "The block missed the tower.\nScore: $score"
                        else "Tap to drop the sliding block. Only the part over the tower stays.",
                        buttonText = if (gameOver) "PLAY AGAIN" else "START",
                        onPlay = ::startRound
                    )
                }
            }
        }
    }
}
