/*
 * Tests Flappy through its screen and through stepFlappy, flappyHits and spawnFlappyPipe, which
 * work on a FlappyWorld measured in fractions of the play area. The screen test flaps whenever the
 * bird's centre sinks below FLAPPY_START_Y, holding it level with the first gap until a pipe is
 * passed. It then stops flapping, so the bird falls and the round ends with 1 saved. The pure
 * tests place pipes and the bird against the FLAPPY_ constants to check collisions, scoring once
 * per pipe and pipe spawning.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createComposeRule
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
class FlappyScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun flapsThroughAPipeThenFalls() {
        val saved = mutableListOf<Int>()
        rule.setContent { FlappyScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("flappy_play_button").performClick()
        val area = rule.onNodeWithTag("flappy_play_area")
        val score = rule.onNodeWithText("SCORE").onParent().onChildAt(1)
        // Returns true when the score node shows n, without failing the test when it does not.
        fun shows(n: Int) = runCatching { score.assertTextEquals("$n") }.isSuccess
        // Hold the bird level with the first gap until it scores
        repeat(600) {
            val a = area.getBoundsInRoot()
            val bird = rule.onNodeWithTag("flappy_bird").getBoundsInRoot()
            // Flapping stops once the score leaves 0, so the bird then falls and ends the round.
            if (shows(0) && (bird.top + bird.bottom) / 2 > a.top + (a.bottom - a.top) * FLAPPY_START_Y) area.performClick()
            rule.mainClock.advanceTimeBy(16)
        }
        rule.onNodeWithTag("flappy_play_button").assertExists()
        assertTrue(shows(1))
        assertEquals(listOf(1), saved)
    }

    @Test fun theTopTheGroundOrAPipeEndTheRound() {
        // A bird centred half its radius below the top overlaps the top edge.
        assertTrue(flappyHits(FLAPPY_BIRD_RY / 2, emptyList()))
        assertTrue(stepFlappy(FlappyWorld(birdY = FLAPPY_GROUND - FLAPPY_BIRD_RY)).over)
        val pipe = FlappyPipe(FLAPPY_BIRD_X, 0.5f)
        // At the edge of the gap the bird overlaps the pipe; at the gap's centre it does not.
        assertTrue(flappyHits(0.5f - FLAPPY_GAP / 2, listOf(pipe)))
        assertFalse(flappyHits(0.5f, listOf(pipe)))
        // A pipe that starts at the bird's right edge does not touch it.
        assertFalse(flappyHits(0.2f, listOf(FlappyPipe(FLAPPY_BIRD_X + FLAPPY_BIRD_RX, 0.7f))))
    }

    @Test fun aPipeScoresOnceWhenPassed() {
        // The pipe's right edge sits half a step to the right of the bird's left edge, so one step
        // carries it past.
        val x = FLAPPY_BIRD_X - FLAPPY_BIRD_RX - FLAPPY_PIPE_W + FLAPPY_SPEED / 2
        val once = stepFlappy(FlappyWorld(pipes = listOf(FlappyPipe(x, FLAPPY_START_Y))))
        assertEquals(1, once.score)
        // A second step must not score the same pipe again.
        assertEquals(1, stepFlappy(once).score)
    }

    @Test fun newPipesEnterAtTheRightWithGapsAboveTheGround() {
        val last = FlappyPipe(1f - FLAPPY_SPACING + FLAPPY_SPEED, 0.5f)
        // When the last pipe is one step short of FLAPPY_SPACING from the right edge, no pipe is
        // added. With the last pipe at 0.3, a new one enters at x 1.
        assertEquals(1, stepFlappy(FlappyWorld(pipes = listOf(last))).pipes.size)
        assertEquals(1f, stepFlappy(FlappyWorld(pipes = listOf(last.copy(x = 0.3f)))).pipes[1].x)
        // Each of fifty random gaps must fit wholly between the top and the ground.
        repeat(50) { spawnFlappyPipe().gapY.let { assertTrue(it > FLAPPY_GAP / 2 && it + FLAPPY_GAP / 2 < FLAPPY_GROUND) } }
    }
}
