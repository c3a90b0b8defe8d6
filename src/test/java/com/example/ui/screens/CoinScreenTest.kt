/*
 * Plays the coin game on a 360 by 720 dp screen and checks stepCoins alone. The screen test
 * presses right every 160 ms of held clock and replays any round that ends at zero. On the first
 * round that ends with a score, it checks the saves, best, miss counter and message. The pure test
 * steps four coins once and reads which were caught, which were missed and which are still
 * falling.
 */
package com.example.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h720dp")
class CoinScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun shown(label: String) = rule.onNodeWithText(label).onSiblings().onFirst()
        .fetchSemanticsNode().config[SemanticsProperties.Text].single().text.toInt()

    private fun roundOver() = rule.onAllNodesWithTag("coin_play_button").fetchSemanticsNodes().isNotEmpty()

    @Test fun caughtCoinsScoreUntilThreeAreMissed() {
        val saved = mutableListOf<Int>()
        rule.setContent { CoinScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        var steps = 0
        // Hold to the right; a round that ends before any coin is caught is played again.
        while (steps++ < 2000 && !(roundOver() && shown("SCORE") > 0)) {
            if (roundOver()) rule.onNodeWithTag("coin_play_button").performClick()
            rule.onNodeWithTag("coin_right").performClick()
            rule.mainClock.advanceTimeBy(160)
        }
        val score = shown("SCORE")
        // Each caught coin saves the new score once, so the saves run from 1 to the final score.
        assertEquals((1..score).toList(), saved)
        // Best starts from currentHighScore 0, so after one scoring round it equals the score.
        assertEquals(score, shown("BEST"))
        rule.onNodeWithTag("coin_missed").assertTextEquals("Missed: 3 / 3")
        rule.onNodeWithText("Three coins got away. Score: $score").assertExists()
    }

    @Test fun coinsAreCaughtOnlyOverTheCollectorAndMissedBelowIt() {
        val coins = listOf(CoinDrop(0.65f, 0.83f), CoinDrop(0.67f, 0.83f), CoinDrop(0.1f, 0.99f), CoinDrop(0.5f, 0.5f))
        val tick = stepCoins(coins, collectorX = 0.5f, speed = 0.02f)
        // With the collector at 0.5, the coin at x 0.65 is caught but the one at 0.67 keeps
        // falling. The coin at y 0.99 passes the bottom and is missed, and the one at 0.5, 0.5
        // falls on.
        assertEquals(listOf(0.67f, 0.5f), tick.coins.map { it.x })
        assertEquals(1, tick.caught)
        assertEquals(1, tick.missed)
    }
}
