package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlin.random.Random

// Cells a side, walls included; odd, so rooms sit at odd rows and columns inside a wall border.
const val MAZE_SIZE = 11

/** A cell of the maze grid. */
data class MazeCell(val row: Int, val col: Int)

// The player starts in the top-left room and escapes at the bottom-right one.
val mazeStart = MazeCell(1, 1)

fun mazeExit(maze: List<List<Boolean>>) = MazeCell(maze.size - 2, maze.size - 2)

/**
 * Maze screen: a random maze (true = open cell) with a start and an exit. The arrow buttons move
 * the player through open cells only; reaching the exit scores 1 and brings a new maze. Moves in
 * the current maze are counted and shown.
 */
@Composable
fun MazeScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    var score by remember { mutableStateOf(0) }
    var moves by remember { mutableStateOf(0) }
    var maze by remember { mutableStateOf(generateMaze()) }
    var player by remember { mutableStateOf(mazeStart) }

    fun newMaze() {
        maze = generateMaze()
        player = mazeStart
        moves = 0
    }

    // The reset starts a fresh round: score 0 and a new maze.
    fun startRound() {
        SoundHelper.playClick()
        score = 0
        newMaze()
    }

    fun move(dRow: Int, dCol: Int) {
        val next = moveInMaze(maze, player, dRow, dCol)
        // A move into a wall or off the grid is not counted.
        if (next == player) return
        moves += 1
        if (next == mazeExit(maze)) {
            score += 1
            SoundHelper.playSuccess()
            if (score > currentHighScore) onSaveHighScore(score)
            newMaze()
        } else {
            player = next
            SoundHelper.playTick()
        }
    }

    GameScreenFrame(
        id = "maze",
        title = "MAZE ESCAPE 🧩",
        score = score,
        best = maxOf(currentHighScore, score),
        onBack = onBack,
        onReset = { startRound() }
    ) {
        Text(
            text = "MOVES $moves",
            modifier = Modifier.padding(bottom = 10.dp).testTag("maze_moves"),
            color = accentPurple,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Card(
            // The square takes the height left above the arrows, so they stay on small screens.
            modifier = Modifier.weight(1f, fill = false).aspectRatio(1f).testTag("maze_play_area"),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = classicWhite),
            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
        ) {
            Canvas(modifier = Modifier.fillMaxSize().padding(10.dp)) {
                val cell = size.width / maze.size
                val exit = mazeExit(maze)
                for (r in maze.indices) {
                    for (c in maze.indices) {
                        // A pixel of overlap keeps seams from showing between wall cells.
                        if (!maze[r][c]) {
                            drawRect(textNavy, Offset(c * cell, r * cell), Size(cell + 1f, cell + 1f))
                        }
                    }
                }
                drawRect(accentGreen, Offset(exit.col * cell, exit.row * cell), Size(cell, cell))
                drawCircle(
                    accentBlue,
                    radius = cell * 0.35f,
                    center = Offset((player.col + 0.5f) * cell, (player.row + 0.5f) * cell)
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        MazeArrow("↑", "maze_up") { move(-1, 0) }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MazeArrow("←", "maze_left") { move(0, -1) }
            MazeArrow("↓", "maze_down") { move(1, 0) }
            MazeArrow("→", "maze_right") { move(0, 1) }
        }
    }
}

@Composable
private fun MazeArrow(label: String, tag: String, onClick: () -> Unit) {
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

/**
 * Carves a maze by a random depth-first walk over the rooms, opening the wall between each room
 * and the next unvisited one. Every room is visited from the start, so every open cell is
 * reachable from it, and there is exactly one path between any two.
 */
fun generateMaze(size: Int = MAZE_SIZE, random: Random = Random): List<List<Boolean>> {
    val open = Array(size) { BooleanArray(size) }
    val path = ArrayDeque(listOf(mazeStart))
    open[mazeStart.row][mazeStart.col] = true
    while (path.isNotEmpty()) {
        val here = path.last()
        val unvisited = listOf(-2 to 0, 2 to 0, 0 to -2, 0 to 2)
            .map { (dr, dc) -> MazeCell(here.row + dr, here.col + dc) }
            .filter { it.row in 1 until size - 1 && it.col in 1 until size - 1 && !open[it.row][it.col] }
        if (unvisited.isEmpty()) {
            path.removeLast()
            continue
        }
        val next = unvisited.random(random)
        open[(here.row + next.row) / 2][(here.col + next.col) / 2] = true
        open[next.row][next.col] = true
        path.addLast(next)
    }
    return open.map { it.toList() }
}

// The cell one step away if it is on the grid and open; otherwise the player stays where it is.
fun moveInMaze(maze: List<List<Boolean>>, from: MazeCell, dRow: Int, dCol: Int): MazeCell {
    val to = MazeCell(from.row + dRow, from.col + dCol)
    val inside = to.row in maze.indices && to.col in maze[to.row].indices
    return if (inside && maze[to.row][to.col]) to else from
}
