/*
 * Tests the snake game through its screen and through its pure move, turn and food functions. The
 * screen test lets the snake run without input until the score reaches 1, turns it up and runs
 * until the play button returns. The other tests build SnakeCell lists directly, with the head as
 * the first cell.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ui.screens.SnakeDirection.LEFT
import com.example.ui.screens.SnakeDirection.RIGHT
import com.example.ui.screens.SnakeDirection.UP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SnakeScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun eatsAnAppleThenHitsTheTopWall() {
        val saved = mutableListOf<Int>()
        rule.setContent { SnakeScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("snake_play_button").performClick()
        val score = rule.onNodeWithText("SCORE").onParent().onChildAt(1)
        // Advances up to 30 ticks of 50 ms, 1.5 s in all, but stops advancing once the score no
        // longer reads 0.
        repeat(30) { if (runCatching { score.assertTextEquals("0") }.isSuccess) rule.mainClock.advanceTimeBy(50) }
        score.assertTextEquals("1")
        rule.onNodeWithTag("snake_up").performClick()
        // 40 ticks of 50 ms give 2 s of travel upward.
        repeat(40) { rule.mainClock.advanceTimeBy(50) }
        rule.onNodeWithTag("snake_play_button").assertExists()
        // More apples may lie on the way
        assertTrue(saved.single() >= 1)
        // The shown score has to match the single saved value.
        score.assertTextEquals("${saved.single()}")
    }

    /**
     * An apple at (0, 0), away from every path these tests move along.
     */
    private val far = SnakeCell(0, 0)

    @Test fun aMoveAdvancesTheHeadAndAnAppleGrowsIt() {
        val start = snakeStart()
        val ahead = SnakeCell(start[0].x + 1, start[0].y)
        // Without food the head moves one cell and the last cell drops; eating keeps the whole old
        // body, so the length grows by one, and the second flag is set.
        assertEquals(SnakeStep(listOf(ahead) + start.dropLast(1), false, false), moveSnake(start, RIGHT, far))
        assertEquals(SnakeStep(listOf(ahead) + start, true, false), moveSnake(start, RIGHT, ahead))
    }

    @Test fun wallsAndTheBodyCrashButTheLeavingTailDoesNot() {
        // A one-cell snake in the rightmost column that moves right leaves the grid.
        assertTrue(moveSnake(listOf(SnakeCell(SNAKE_GRID - 1, 0)), RIGHT, far).crashed)
        val loop = listOf(SnakeCell(1, 1), SnakeCell(1, 2), SnakeCell(2, 2), SnakeCell(2, 1))
        // The head at (1, 1) moves onto (2, 1), the tail cell, which is vacated in the same move,
        // so there is no crash.
        assertFalse(moveSnake(loop, RIGHT, far).crashed)
        // With (3, 1) appended, (2, 1) becomes a body cell that stays in place, so the same move
        // crashes.
        assertTrue(moveSnake(loop + SnakeCell(3, 1), RIGHT, far).crashed)
    }

    @Test fun aTurnStraightBackIsIgnored() {
        assertEquals(RIGHT, turnSnake(RIGHT, LEFT))
        assertEquals(UP, turnSnake(RIGHT, UP))
    }

    @Test fun applesLandOnlyOnFreeCells() {
        val snake = listOf(SnakeCell(0, 0), SnakeCell(1, 0), SnakeCell(1, 1))
        // On a 2×2 grid three cells are taken, leaving (0, 1) as the only free one; with all four
        // taken the result is null.
        assertEquals(SnakeCell(0, 1), placeSnakeFood(snake, 2))
        assertEquals(null, placeSnakeFood(snake + SnakeCell(0, 1), 2))
    }
}
