/*
 * Plays dodge on a 360 by 720 dp screen and checks stepDodgeBlocks alone. The screen test presses
 * left every 160 ms and replays any round that ends at zero. For the first round that ends with a
 * score, it checks the saves, best and message. The pure test steps one block at a time with the
 * player in column 2 and speed 0.05, where a DodgeBlock is a column and a height.
 */
package com.example.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h720dp")
class DodgeScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun shown(label: String) = rule.onNodeWithText(label).onSiblings().onFirst()
        .fetchSemanticsNode().config[SemanticsProperties.Text].single().text.toInt()

    private fun roundOver() = rule.onAllNodesWithTag("dodge_play_button").fetchSemanticsNodes().isNotEmpty()

    @Test fun passingBlocksScoreUntilOneHitsThePlayer() {
        val saved = mutableListOf<Int>()
        rule.setContent { DodgeScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        var steps = 0
        // Hold to the left; a round that ends before any block has passed is played again.
        while (steps++ < 2000 && !(roundOver() && shown("SCORE") > 0)) {
            if (roundOver()) rule.onNodeWithTag("dodge_play_button").performClick()
            rule.onNodeWithTag("dodge_left").performClick()
            rule.mainClock.advanceTimeBy(160)
        }
        val score = shown("SCORE")
        assertEquals((1..score).toList(), saved)
        assertEquals(score, shown("BEST"))
        rule.onNodeWithText("A block hit you. Score: $score").assertExists()
    }

    @Test fun blocksHitOnlyInThePlayersColumnAndRowAndPassBelowIt() {
        // A block at 0.96 moves past the bottom, is dropped, and counts as one passed block with
        // no hit.
        assertEquals(DodgeTick(emptyList(), 1, false), stepDodgeBlocks(listOf(DodgeBlock(0, 0.96f)), 2, 0.05f))
        // In column 2 at 0.76, the block moves to 0.81 and hits the player.
        assertTrue(stepDodgeBlocks(listOf(DodgeBlock(2, 0.76f)), 2, 0.05f).hit)
        // The same block one column over does not hit.
        assertFalse(stepDodgeBlocks(listOf(DodgeBlock(3, 0.76f)), 2, 0.05f).hit)
        // From 0.7 the block reaches only 0.75, still above the player's row.
        assertFalse(stepDodgeBlocks(listOf(DodgeBlock(2, 0.7f)), 2, 0.05f).hit)
    }
}
