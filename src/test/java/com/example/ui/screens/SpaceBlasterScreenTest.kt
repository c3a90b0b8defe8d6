/*
 * Tests the space shooter through its screen and through stepSpaceBlaster. The screen test steps
 * the clock by hand and sweeps the ship left and right while firing until the score leaves 0. It
 * then waits for the game over screen and checks the saved score. The other tests feed lists of
 * beams and enemies straight into one step.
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
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SpaceBlasterScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Counts nodes instead of asserting on one, so a missing tag gives false rather than a
     * failure.
     */
    private fun has(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun click(tag: String) = rule.onNodeWithTag(tag).performClick()

    @Test fun shootsAnEnemyThenOneReachesTheShip() {
        val saved = mutableListOf<Int>()
        rule.setContent { SpaceBlasterScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        click("space_blaster_play_button")
        rule.mainClock.advanceTimeBy(16)
        // The ship's starting left edge, compared after the first move.
        val x0 = rule.onNodeWithTag("space_blaster_ship").getBoundsInRoot().left
        // Sweep the ship from side to side, firing at each stop, until the score leaves 0.
        var step = 0
        // Runs while any node still shows 0, for at most 500 passes; the play button is pressed
        // again if a round ended before scoring. Because step++ sits in the condition, the body
        // sees step starting at 1.
        while (rule.onAllNodesWithText("0").fetchSemanticsNodes().isNotEmpty() && step++ < 500) {
            if (has("space_blaster_play_button")) click("space_blaster_play_button")
            // step / 8 % 2 switches direction every eight steps: steps 1 to 7 go left, 8 to 15
            // right, 16 to 23 left.
            click(if (step / 8 % 2 == 0) "space_blaster_left" else "space_blaster_right")
            click("space_blaster_fire")
            rule.mainClock.advanceTimeBy(160)
            if (step == 1) assertTrue(rule.onNodeWithTag("space_blaster_ship").getBoundsInRoot().left < x0)
        }
        // Waits up to 400 × 160 ms, 64 s in all, and stops advancing once the play button is back.
        repeat(400) { if (!has("space_blaster_play_button")) rule.mainClock.advanceTimeBy(160) }
        rule.onNodeWithText("GAME OVER 💥").assertExists()
        val score = saved.last()
        // Exactly two nodes show the saved score as their whole text.
        rule.onAllNodesWithText("$score").assertCountEquals(2)
        rule.onNodeWithText("Score: $score", substring = true).assertExists()
    }

    @Test fun aBeamDownsOneEnemyItMeets() {
        // Beam 1 has enemies 4 and 6 within reach but downs only enemy 4, so one hit is reported;
        // beam 2 meets nothing and stays, and beam 3 is also gone after the step.
        val step = stepSpaceBlaster(
            listOf(LaserBeam(1, 0.5f, 0.33f), LaserBeam(2, 0.2f, 0.33f), LaserBeam(3, 0.8f, 0.01f)),
            listOf(SpaceBlasterEnemy(4, 0.52f, 0.3f), SpaceBlasterEnemy(5, 0.9f, 0.3f), SpaceBlasterEnemy(6, 0.47f, 0.3f))
        )
        assertEquals(1, step.hits)
        assertEquals(listOf(2), step.beams.map { it.id })
        assertEquals(listOf(5, 6), step.enemies.map { it.id })
        assertFalse(step.reachedShip)
    }

    @Test fun anEnemyAtTheShipsRowEndsTheRound() {
        // An enemy 0.002 short of SPACE_BLASTER_SHIP_Y already counts as reaching the ship.
        assertTrue(stepSpaceBlaster(listOf(), listOf(SpaceBlasterEnemy(1, 0.5f, SPACE_BLASTER_SHIP_Y - 0.002f))).reachedShip)
    }
}
