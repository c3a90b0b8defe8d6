/*
 * Exercises the laser-dodge game in two ways: through the composed LaserDodgeScreen, and through
 * the pure step function stepLaserDodge fed with hand-built beams. The screen test drives the
 * frame clock by hand. It swipes the player sideways, then keeps advancing time and restarting
 * until a run ends with a nonzero score, and checks that the saved score is the one on screen. The
 * unit tests cover hit detection against the player and how beams fall and score in one step.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaserDodgeScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun dodgesABeamThenIsHit() {
        val saved = mutableListOf<Int>()
        rule.setContent { LaserDodgeScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        // With auto-advance off, the game loop only runs when advanceTimeBy is called, so every
        // frame below is counted exactly.
        rule.mainClock.autoAdvance = false
        // Both queries are re-run on each fetchSemanticsNodes call, so the loop below sees the
        // current screen rather than a snapshot.
        val play = rule.onAllNodesWithTag("laser_dodge_play_button")
        val zero = rule.onAllNodesWithText("0")
        rule.onNodeWithTag("laser_dodge_play_button").performClick()
        rule.mainClock.advanceTimeBy(16)
        val x0 = rule.onNodeWithTag("laser_dodge_player").getBoundsInRoot().left
        rule.onNodeWithTag("laser_dodge_play_area").performTouchInput { swipeLeft() }
        rule.mainClock.advanceTimeBy(16)
        assertTrue(rule.onNodeWithTag("laser_dodge_player").getBoundsInRoot().left < x0)
        // Stand still until a beam hits after one has passed (again after an earlier hit).
        var step = 0
        // The loop stops once the play button is back and no node shows "0", which means a run has
        // ended with a nonzero score. A run that ended at zero leaves "0" visible, so the button
        // is pressed again. The cap of 3000 steps of 160 ms bounds the wait at 480 s of game time.
        while (!(play.fetchSemanticsNodes().isNotEmpty() && zero.fetchSemanticsNodes().isEmpty()) && step++ < 3000) {
            if (play.fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithTag("laser_dodge_play_button").performClick()
            rule.mainClock.advanceTimeBy(160)
        }
        rule.onNodeWithText("ZAPPED ⚡").assertExists()
        val score = saved.last()
        // The saved score must appear in exactly two text nodes once the run is over.
        rule.onAllNodesWithText("$score").assertCountEquals(2)
        rule.onNodeWithText("Score: $score", substring = true).assertExists()
    }

    @Test fun aBeamTouchesThePlayerWithinItsOwnWidth() {
        // Builds one beam with id 1 at (x, y), speed 0.01 and the given width, then steps it once
        // against a player at x 0.5 and reads whether it hit.
        fun hits(x: Float, y: Float, width: Float) =
            stepLaserDodge(listOf(LaserDodgeBeam(1, x, y, 0.01f, width)), 0.5f).hit
        // The beam is 0.12 to the side of the player: a width of 0.2 still touches it, a width of
        // 0.05 does not.
        assertTrue(hits(0.62f, 0.8f, 0.2f))
        assertFalse(hits(0.62f, 0.8f, 0.05f))
        // Level with the player but higher up at y 0.6, even a wide beam does not count as a hit.
        assertFalse(hits(0.5f, 0.6f, 0.2f))
    }

    @Test fun beamsFallAtTheirOwnSpeedsAndScoreOnPassing() {
        // Beam 1 falls from 0.95 by 0.06 to about 1.01 and goes off the bottom. Beam 2 falls from
        // 0.2 by its own 0.01.
        val step = stepLaserDodge(listOf(LaserDodgeBeam(1, 0.1f, 0.95f, 0.06f), LaserDodgeBeam(2, 0.1f, 0.2f, 0.01f)), 0.9f)
        // The beam that went off the bottom counts as one pass and is dropped from the list.
        assertEquals(1, step.passed)
        assertEquals(listOf(2), step.beams.map { it.id })
        // Only the slow beam remains, now at 0.2 + 0.01 = 0.21.
        assertEquals(0.21f, step.beams[0].y, 1e-5f)
    }
}
