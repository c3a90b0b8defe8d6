/*
 * Defines tagText and assertFrameScore, helpers also used by other screen tests, and tests
 * rock-paper-scissors on RpsScreen and in rpsOutcome. The screen test always throws rock, so the
 * bot's pick alone decides the expected result. It plays until two wins and expects only the score
 * of 2 to be saved, then checks the reset. The outcome test covers all nine pairs of moves.
 */
package com.example.ui.screens

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ui.screens.RpsMove.PAPER
import com.example.ui.screens.RpsMove.ROCK
import com.example.ui.screens.RpsMove.SCISSORS
import com.example.ui.screens.RpsResult.DRAW
import com.example.ui.screens.RpsResult.LOSS
import com.example.ui.screens.RpsResult.WIN
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The text shown by the node tagged [tag]. */
internal fun SemanticsNodeInteractionsProvider.tagText(tag: String) =
    onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString { it.text }

/** Checks the SCORE badge of GameScreenFrame. */
internal fun SemanticsNodeInteractionsProvider.assertFrameScore(score: Int) =
    onNodeWithText("SCORE").onParent().onChildAt(1).assertTextEquals("$score")

@RunWith(AndroidJUnit4::class)
class RpsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun throwsShowBothPicksAndTheResultAndWinsBeyondTheBestAreSaved() {
        val saved = mutableListOf<Int>()
        // A best of 1 means the first win must not be saved and the second must be.
        rule.setContent { RpsScreen(currentHighScore = 1, onSaveHighScore = { saved += it }, onBack = {}) }
        // Expected result text for each bot pick against the player's rock.
        val resultFor = mapOf("Scissors" to "YOU WIN! 🎉", "Paper" to "BOT WINS 🤖", "Rock" to "It's a Draw! 🤝")
        var wins = 0
        var throws = 0
        // Plays until two wins, giving up after 300 throws.
        while (wins < 2 && throws++ < 300) {
            rule.onNodeWithTag("rps_rock").performClick()
            rule.onNodeWithTag("rps_player_pick").assertTextEquals("Rock")
            val bot = rule.tagText("rps_bot_pick")
            rule.onNodeWithTag("rps_result").assertTextEquals(resultFor.getValue(bot))
            if (bot == "Scissors") wins++
            if (wins == 1) assertEquals(emptyList<Int>(), saved) // 1 does not beat the best of 1
        }
        // Only the score of 2 was saved, once.
        assertEquals(listOf(2), saved)
        rule.assertFrameScore(2)

        // Reset clears the bot's pick and restores the opening prompt.
        rule.onNodeWithTag("rps_reset_button").performClick()
        rule.onNodeWithTag("rps_bot_pick").assertTextEquals("-")
        rule.onNodeWithTag("rps_result").assertTextEquals("Pick your move!")
    }

    @Test fun eachMoveBeatsOneDrawsItselfAndLosesToTheThird() {
        val bots = listOf(ROCK, PAPER, SCISSORS)
        // Each row fixes the player's move, against a bot playing rock, paper and scissors in that
        // order.
        assertEquals(listOf(DRAW, LOSS, WIN), bots.map { rpsOutcome(ROCK, it) })
        assertEquals(listOf(WIN, DRAW, LOSS), bots.map { rpsOutcome(PAPER, it) })
        assertEquals(listOf(LOSS, WIN, DRAW), bots.map { rpsOutcome(SCISSORS, it) })
    }
}
