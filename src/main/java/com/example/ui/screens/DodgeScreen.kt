/*
 * Runs a lane-dodging game. Blocks fall down five columns while the player moves a block along the
 * bottom row. A coroutine loop, tied to isPlaying, ticks about every 16 ms. On each tick it may
 * spawn a block, then hands the block list and the player's column to the pure stepDodgeBlocks,
 * which returns the moved blocks, how many blocks left the area and whether one hit the player. A
 * hit ends the round; passed blocks add to the score. A separate effect keyed on score saves each
 * new best as soon as it is reached.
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
import kotlin.random.Random

// The play area is DODGE_COLUMNS columns wide; blocks and the player are one column wide and
// DODGE_BLOCK_HEIGHT of the area tall. The player's block fills the bottom row.
private const val DODGE_COLUMNS = 5
/**
 * The player sits at y 0.9 to 1.0, and every block is the same height.
 */
private const val DODGE_BLOCK_HEIGHT = 0.1f
/**
 * Fall per tick as a fraction of the height. A block needs 1.1 / 0.012, about 92 ticks (roughly
 * 1.5 s), to go from fully above the area to past the bottom.
 */
private const val DODGE_FALL_SPEED = 0.012f
/**
 * With a block every 40 ticks (about 0.64 s) and about 92 ticks of fall, two or three blocks are
 * on screen at once.
 */
private const val DODGE_SPAWN_TICKS = 40

/** A falling block: its column and the top edge as a fraction of the play area's height. */
data class DodgeBlock(val column: Int, val y: Float)

/** One tick of falling: the blocks still on screen, how many passed the player, and a hit. */
data class DodgeTick(val blocks: List<DodgeBlock>, val passed: Int, val hit: Boolean)

@Composable
fun DodgeScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    var isPlaying by remember { mutableStateOf(false) }
    var gameOver by remember { mutableStateOf(false) }
    var score by remember { mutableStateOf(0) }
    /**
     * 5 / 2 is 2, the middle of columns 0 to 4.
     */
    var playerColumn by remember { mutableStateOf(DODGE_COLUMNS / 2) }
    var blocks by remember { mutableStateOf(emptyList<DodgeBlock>()) }

    /**
     * Clears everything before setting isPlaying. From a stopped state, that flip restarts the
     * game loop. If called mid-round through the reset button, isPlaying is already true, so the
     * running loop just carries on with the cleared blocks and score.
     */
    fun startRound() {
        SoundHelper.playClick()
        score = 0
        playerColumn = DODGE_COLUMNS / 2
        blocks = emptyList()
        gameOver = false
        isPlaying = true
    }

    /**
     * Moves are ignored between rounds. coerceIn keeps the column in 0..4, so pressing left at
     * column 0 stays at 0.
     */
    fun move(dx: Int) {
        if (!isPlaying) return
        playerColumn = (playerColumn + dx).coerceIn(0, DODGE_COLUMNS - 1)
        SoundHelper.playTick()
    }

    // Save a new best as soon as it is beaten
    LaunchedEffect(score) {
        // Runs on every score change, so a run past the best calls onSaveHighScore once per point.
        // For example, with a best of 5, the scores 6, 7 and 8 each save. The reset to 0 never
        // saves.
        if (score > currentHighScore) onSaveHighScore(score)
    }

    // Game loop: a block enters every DODGE_SPAWN_TICKS ticks, then all blocks fall one step.
    LaunchedEffect(isPlaying) {
        // The counter is local to this run of the effect and starts at 0, so the first tick of a
        // round spawns a block at once.
        var ticks = 0
        while (isPlaying) {
            delay(16)
            // Post-increment tests 0, 40, 80 and so on, giving one spawn per 40 ticks.
            if (ticks++ % DODGE_SPAWN_TICKS == 0) blocks = blocks + spawnDodgeBlock()
            // Uses the player's column as it is at this tick, so a move just before the blocks
            // reach the bottom row still counts.
            val tick = stepDodgeBlocks(blocks, playerColumn)
            blocks = tick.blocks
            // A hit takes priority: blocks that pass on the same tick are not scored. Clearing
            // isPlaying stops the while loop, and the key change also ends this effect.
            if (tick.hit) {
                isPlaying = false
                gameOver = true
                SoundHelper.playFailure()
            } else if (tick.passed > 0) {
                score += tick.passed
                SoundHelper.playTick()
            }
        }
    }

    /**
     * The best badge shows the live score once it exceeds the saved best, before the save comes
     * back as currentHighScore.
     */
    GameScreenFrame(
        id = "dodge",
        title = "DODGE BLOCKS 🧱",
        score = score,
        best = maxOf(currentHighScore, score),
        onBack = onBack,
        onReset = ::startRound
    ) {
        // weight(1f) gives the play area all height the frame's header, score card and the button
        // row below leave free.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(28.dp))
                .background(classicWhite)
                .testTag("dodge_play_area"),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Column width and block height are recomputed from the canvas size on each draw,
                // so the game scales to any area.
                val colWidth = size.width / DODGE_COLUMNS
                val blockHeight = size.height * DODGE_BLOCK_HEIGHT
                // Insets each block by 4 px on every side, so neighbouring blocks and the grid
                // lines stay visible between them.
                fun drawBlock(column: Int, y: Float, color: Color) = drawRoundRect(
                    color = color,
                    topLeft = Offset(column * colWidth + 4f, y * size.height + 4f),
                    size = Size(colWidth - 8f, blockHeight - 8f),
                    cornerRadius = CornerRadius(12f)
                )
                // Four lines for five columns; the outer edges get none.
                for (i in 1 until DODGE_COLUMNS) {
                    drawLine(pastelBlue, Offset(i * colWidth, 0f), Offset(i * colWidth, size.height), 2f)
                }
                blocks.forEach { drawBlock(it.column, it.y, accentPink) }
                // The player is drawn at y 0.9 so it fills the bottom row, matching the hit test
                // in stepDodgeBlocks.
                drawBlock(playerColumn, 1f - DODGE_BLOCK_HEIGHT, accentBlue)
            }

            // Shown before the first round as well as after a hit; gameOver picks the wording.
            if (!isPlaying) {
                Box(Modifier.padding(20.dp)) {
                    StartCard(
                        id = "dodge",
                        headline = if (gameOver) "GAME OVER 💥" else "DODGE BLOCKS",
                        message = if (gameOver) "A block hit you. Score: $score"
                        else "Move left and right to dodge the falling blocks. Each block that passes scores 1.",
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
            // Each press moves one column; move does nothing while no round is running.
            DodgeMoveButton("dodge_left", "←") { move(-1) }
            DodgeMoveButton("dodge_right", "→") { move(1) }
        }
    }
}

@Composable
private fun DodgeMoveButton(tag: String, label: String, onClick: () -> Unit) {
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

/** A new block just above the play area, in a random column. */
fun spawnDodgeBlock(random: Random = Random): DodgeBlock =
    DodgeBlock(random.nextInt(DODGE_COLUMNS), -DODGE_BLOCK_HEIGHT)

/**
 * Moves every block down by [speed]. A block in the player's column that overlaps the bottom
 * row is a hit; a block whose top has passed the bottom edge leaves and counts as passed.
 */
fun stepDodgeBlocks(blocks: List<DodgeBlock>, playerColumn: Int, speed: Float = DODGE_FALL_SPEED): DodgeTick {
    // Blocks move first, so the hit and leave checks below use the new positions.
    val moved = blocks.map { it.copy(y = it.y + speed) }
    // Overlapping the bottom row means y + 0.1 > 0.9 and y < 1, so y lies between 0.8 and 1. For
    // example, a block at y 0.81 in the player's column hits. Steps of 0.012 are smaller than that
    // 0.2 band, so a block falling in the player's column can't skip over the row.
    val hit = moved.any { it.column == playerColumn && it.y + DODGE_BLOCK_HEIGHT > 1f - DODGE_BLOCK_HEIGHT && it.y < 1f }
    // A block leaves once its top reaches y 1. A block that leaves on this tick is not counted as
    // a hit, because of the y < 1 test above.
    val kept = moved.filter { it.y < 1f }
    // Passed is simply the number of blocks removed this tick.
    return DodgeTick(kept, moved.size - kept.size, hit)
}
