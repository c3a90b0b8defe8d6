/*
 * Plays chicken cross on a 411 by 891 dp screen, hopping forward until a car ends the round. It
 * checks that each hop scored one point and saved the running score. The clock is held, so the
 * wait after each hop is exact.
 */
package com.example.ui.screens

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ChickenCrossScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun hopsForwardScoringAndSavingUntilACarEndsTheRound() {
        val saved = mutableListOf<Int>()
        // Set before setContent so no frames run on their own from the first composition onward.
        rule.mainClock.autoAdvance = false
        rule.setContent { ChickenCrossScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.onNodeWithTag("chicken_play_button").performClick()
        var hops = 0
        // Lanes 1 and 2 are grass; a car crosses its whole lane in under 7 s, so waiting 7 s on a
        // road always ends the round.
        while (rule.onAllNodesWithText("GAME OVER 💥").fetchSemanticsNodes().isEmpty() && hops < 60) {
            rule.onNodeWithTag("chicken_move_forward").performClick()
            hops++
            rule.mainClock.advanceTimeBy(if (hops < 3) 100 else 7000)
        }
        // Each hop saves its new score, so the saves run 1, 2, up to the hop count.
        assertEquals((1..hops).toList(), saved)
        rule.onNodeWithText("Score: $hops pts", substring = true).assertExists()
    }
}
