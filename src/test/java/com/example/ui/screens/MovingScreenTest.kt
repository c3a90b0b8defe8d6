/*
 * Tests the moving-target game: MovingScreen with a manual clock, and the pure movingTick and
 * movingTap functions on MovingRound. The screen test taps the target once, lets MOVING_ROUND_MS
 * pass and expects a score of 1 to be shown and saved. The unit tests check movement by velocity,
 * bouncing at a margin of MOVING_RADIUS from each edge, hits within the radius with a speed-up,
 * and that a round with no time left no longer changes.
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
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MovingScreenTest {
    @get:Rule val rule = createComposeRule()
    private val r = MOVING_RADIUS

    @Test fun tappingTheTargetScoresAndTheRoundEndsAfter30Seconds() {
        val saved = mutableListOf<Int>()
        rule.setContent { MovingScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("moving_play_button").performClick()
        rule.mainClock.advanceTimeBy(16)
        rule.onNodeWithTag("moving_target").performClick()
        rule.mainClock.advanceTimeBy(16)
        rule.onNodeWithText("SCORE").onParent().onChildAt(1).assertTextEquals("1")
        rule.mainClock.advanceTimeBy(MOVING_ROUND_MS.toLong())
        rule.onNodeWithText("You hit the target 1 times.").assertExists()
        assertEquals(listOf(1), saved)
    }

    @Test fun theTargetMovesByItsVelocityAndBouncesOffEveryEdge() {
        val t = MOVING_ROUND_MS - 16
        // One 16 ms tick moves the target by its velocity: 0.5 + 0.1 = 0.6 and 0.5 - 0.1 = 0.4.
        assertEquals(MovingRound(0.6f, 0.4f, 0.1f, -0.1f, timeLeftMs = t), movingTick(MovingRound(0.5f, 0.5f, 0.1f, -0.1f), 16))
        // x would reach 0.95 and y 0.05, so both are held at the radius margin and both velocity
        // signs flip.
        assertEquals(MovingRound(1 - r, r, -0.1f, 0.1f, timeLeftMs = t), movingTick(MovingRound(0.85f, 0.15f, 0.1f, -0.1f), 16))
        // The mirror case bounces off the left and bottom edges.
        assertEquals(MovingRound(r, 1 - r, 0.1f, -0.1f, timeLeftMs = t), movingTick(MovingRound(0.15f, 0.85f, -0.1f, 0.1f), 16))
    }

    @Test fun aTapWithinTheRadiusScoresAndSpeedsUpAndTheRoundEndsWhenTimeRunsOut() {
        val round = MovingRound(0.5f, 0.5f, 0.01f, -0.02f)
        // A tap 0.99 radius from the centre scores and multiplies both velocity components by
        // MOVING_SPEED_UP.
        assertEquals(round.copy(score = 1, vx = 0.01f * MOVING_SPEED_UP, vy = -0.02f * MOVING_SPEED_UP), movingTap(round, 0.5f + r * 0.99f, 0.5f))
        // A tap 1.01 radius away misses and returns the round unchanged.
        assertEquals(round, movingTap(round, 0.5f, 0.5f + r * 1.01f))
        // 16 ms left and a 16 ms tick end the round; after that neither ticks nor taps change it.
        val over = movingTick(round.copy(timeLeftMs = 16), 16)
        assertEquals(true, over.isOver)
        assertEquals(over, movingTick(over, 16))
        assertEquals(over, movingTap(over, 0.5f, 0.5f))
    }
}
