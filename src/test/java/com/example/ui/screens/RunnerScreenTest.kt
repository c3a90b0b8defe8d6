/*
 * Checks the runner game through its Compose screen and through its pure step functions. The
 * screen test turns off automatic clock advance and drives the game in 16 ms frames, tapping the
 * play area to jump while the first obstacle is close. The other tests build RunnerWorld values
 * and step them directly to check collisions, jumping, scoring and spawning.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RunnerScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun jumpsOneObstacleThenHitsTheNext() {
        // Collects every value passed to onSaveHighScore, so the test can check both how many
        // saves happened and what they were.
        val saved = mutableListOf<Int>()
        rule.setContent { RunnerScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        // With autoAdvance off, time moves only through advanceTimeBy, so each loop pass runs
        // exactly one 16 ms frame.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("runner_play_button").performClick()
        val area = rule.onNodeWithTag("runner_play_area")
        val score = rule.onNodeWithText("SCORE").onParent().onChildAt(1)
        // runCatching turns a failed assertion into false, so the score text can be used as a
        // condition.
        fun shows(n: Int) = runCatching { score.assertTextEquals("$n") }.isSuccess
        repeat(600) {
            val a = area.getBoundsInRoot()
            // Pixel distance from the runner's right edge to the first obstacle's left edge;
            // indexing [0] expects at least one obstacle node to exist.
            val gap = rule.onAllNodesWithTag("runner_obstacle")[0].getBoundsInRoot().left -
                rule.onNodeWithTag("runner_player").getBoundsInRoot().right
            // Jumps only while the score is 0 and the gap is under 8% of the play area width, for
            // example under 32 px for a 400 px wide area; after the first point the runner stops
            // jumping, so the next obstacle hits it.
            if (shows(0) && gap < (a.right - a.left) * 0.08f) area.performClick()
            rule.mainClock.advanceTimeBy(16)
        }
        rule.onNodeWithTag("runner_play_button").assertExists()
        assertTrue(shows(1))
        // Exactly one save, of the value 1.
        assertEquals(listOf(1), saved)
    }

    @Test fun anObstacleHitsTheRunnerOnTheGround() {
        val at = listOf(RunnerObstacle(RUNNER_X))
        assertTrue(stepRunner(RunnerWorld(obstacles = at)).over)
        // An obstacle starting exactly RUNNER_W past RUNNER_X only touches the runner's edge and
        // does not count as a hit.
        assertFalse(runnerHits(0f, listOf(RunnerObstacle(RUNNER_X + RUNNER_W))))
    }

    @Test fun aJumpClearsAnObstacleWhichScoresOnce() {
        // No second jump in the air
        var world = stepRunner(jumpRunner(RunnerWorld(obstacles = listOf(RunnerObstacle(0.25f)))))
        assertEquals(world, jumpRunner(world))
        // Steps until height is back to 0 and asserts no crash on the way, so the jump arc has to
        // clear the obstacle at 0.25.
        while (world.height > 0f) world = stepRunner(world).also { assertFalse(it.over) }
        assertEquals(1, stepRunner(world).score)
    }

    @Test fun obstaclesComeFromTheRightFasterAsTheScoreGrows() {
        // An obstacle still at 1.5 keeps the list at one entry, so no new obstacle is added in
        // that step.
        assertEquals(1, stepRunner(RunnerWorld(obstacles = listOf(RunnerObstacle(1.5f)))).obstacles.size)
        // At score 5 a second obstacle appears at least 0.7 to the right of the first, and the
        // first has moved left by more than runnerSpeed(0).
        val (first, next) = stepRunner(RunnerWorld(obstacles = listOf(RunnerObstacle(0.5f)), score = 5)).obstacles
        assertTrue(next.x - first.x >= 0.7f && first.x < 0.5f - runnerSpeed(0))
    }
}
