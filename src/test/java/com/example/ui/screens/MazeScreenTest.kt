/*
 * Tests the maze game: one test walks MazeScreen to the exit with its arrow buttons, and the
 * others check the generator and the move rule directly. The walk detects a successful step by the
 * move counter rising, or by a saved score on reaching the exit. The generator test checks, for 20
 * seeds, that the border is all wall and that a breadth-first search with moveInMaze from
 * mazeStart reaches every open cell, exit included.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.random.Random

@RunWith(AndroidJUnit4::class)
class MazeScreenTest {
    @get:Rule val rule = createComposeRule()

    // Follows the right-hand wall with the arrow buttons, seeing a step taken by the move count.
    @Test fun reachingTheExitScoresAndBringsANewMaze() {
        val saved = mutableListOf<Int>()
        rule.setContent { MazeScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        // Arrows in clockwise order, so adding 1 to a heading turns right and adding 3 turns left.
        val arrows = listOf("maze_up", "maze_right", "maze_down", "maze_left")
        var heading = 0
        var moves = 0
        var clicks = 0
        while (saved.isEmpty()) {
            // Tries right, straight on, left and then back, relative to the current heading; from
            // heading 2 (down), a right turn is (2 + 1) % 4 = 3 (left).
            for (turn in listOf(1, 0, 3, 2)) {
                val dir = (heading + turn) % 4
                rule.onNodeWithTag(arrows[dir]).performClick()
                clicks++
                if (saved.isNotEmpty() || rule.onAllNodesWithText("MOVES ${moves + 1}").fetchSemanticsNodes().isNotEmpty()) {
                    // A step is confirmed when the counter shows one more move, or when the exit
                    // has been reached and the score saved.
                    heading = dir
                    moves++
                    break
                }
            }
            // Guards against looping forever if no exit is ever reached.
            assertTrue(clicks < 1000)
        }
        rule.onNodeWithText("SCORE").onParent().onChildAt(1).assertTextEquals("1")
        assertEquals(listOf(1), saved)
        // The move counter starts again at 0 on the new maze.
        rule.onNodeWithTag("maze_moves").assertTextEquals("MOVES 0")
    }

    @Test fun mazesAreWalledAndEveryOpenCellIsReachableFromTheStart() {
        repeat(20) { seed ->
            val maze = generateMaze(random = Random(seed))
            val edge = listOf(0, MAZE_SIZE - 1)
            // Row and column 0 and MAZE_SIZE - 1 must be wall (false) in every position; the loop
            // assumes a square grid.
            assertTrue(maze.indices.all { i -> edge.all { !maze[i][it] && !maze[it][i] } })
            val seen = mutableSetOf(mazeStart)
            val todo = ArrayDeque(seen)
            while (todo.isNotEmpty()) {
                val cell = todo.removeFirst()
                for ((dr, dc) in listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1)) {
                    // A blocked move returns the same cell, which is already in seen, so it adds
                    // nothing to the queue.
                    val next = moveInMaze(maze, cell, dr, dc)
                    if (seen.add(next)) todo.addLast(next)
                }
            }
            val open = maze.indices.flatMap { r -> maze.indices.filter { maze[r][it] }.map { MazeCell(r, it) } }
            // Every open cell, and nothing else, is reachable from the start.
            assertEquals(open.toSet(), seen)
            assertTrue(mazeExit(maze) in seen)
        }
    }

    @Test fun movesGoThroughOpenCellsOnly() {
        // A 2 × 2 grid whose only wall is row 1, column 0.
        val maze = listOf(listOf(true, true), listOf(false, true))
        val corner = MazeCell(0, 0)
        assertEquals(MazeCell(0, 1), moveInMaze(maze, corner, 0, 1))
        // Moving down from the corner hits the wall and stays put.
        assertEquals(corner, moveInMaze(maze, corner, 1, 0))
        // Moving up would leave the grid, so the cell stays the same.
        assertEquals(corner, moveInMaze(maze, corner, -1, 0))
    }
}
