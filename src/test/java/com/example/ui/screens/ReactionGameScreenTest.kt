/*
 * Plays the reaction game on ReactionGameScreen with a manual clock. A tap during the wait must
 * show a false start and save nothing; a later tap once the go prompt is up must save 1000 minus
 * the reaction time shown, and show that score.
 */
package com.example.ui.screens

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ReactionGameScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun falseStartThenATimedTapSavesThousandMinusTheMsShown() {
        val saved = mutableListOf<Int>()
        rule.mainClock.autoAdvance = false
        rule.setContent { ReactionGameScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        // Taps the play area, then advances the clock by the given time.
        fun tap(thenMs: Long) { rule.onNodeWithTag("reaction_tap_area").performClick(); rule.mainClock.advanceTimeBy(thenMs) }
        // The first tap starts the wait, and the next tap comes 500 ms into it.
        tap(500)
        tap(1000) // before the shortest wait of 1.5 s
        rule.onNodeWithText("TOO EARLY! ❌").assertExists()
        assertTrue(saved.isEmpty())
        tap(4000) // past the longest wait of 3.8 s
        rule.onNodeWithText("⚡ TAP NOW! ⚡").assertExists()
        // Tapping on the go prompt records a time, and the advance lets the result be composed.
        tap(1000)
        // The result is the only text made of digits followed by "ms".
        val ms = rule.shownTexts().single { it.matches(Regex("\\d+ms")) }.removeSuffix("ms").toInt()
        assertEquals(listOf(1000 - ms), saved)
        rule.onNodeWithText("Score Obtained: +${1000 - ms} points").assertExists()
    }
}
