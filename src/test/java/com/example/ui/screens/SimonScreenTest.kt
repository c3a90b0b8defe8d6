/*
 * Tests the Simon memory game through its screen and through checkSimonInput. The screen test
 * advances the clock by hand, uses watch to record which pads light during each playback, repeats
 * them with clicks, and then presses a wrong pad to end the round. The four pads are tagged
 * simon_pad_0 to simon_pad_3 and show that they are lit through the Selected semantics property.
 */
package com.example.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
class SimonScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun click(tag: String) {
        rule.onNodeWithTag(tag).performClick()
        // Each click advances 50 ms so its effect is composed before the next check.
        rule.mainClock.advanceTimeBy(50)
    }

    // Lets the playback run, noting each pad as it lights, until the player's turn.
    private fun watch(): List<Int> {
        val seen = mutableListOf<Int>()
        var last = -1
        // Keeps polling until some node contains YOUR TURN; nothing else stops the loop.
        while (rule.onAllNodesWithText("YOUR TURN", substring = true).fetchSemanticsNodes().isEmpty()) {
            rule.mainClock.advanceTimeBy(50)
            // The lit pad is the first of 0..3 whose Selected flag is true, or -1 when no pad is
            // lit.
            val lit = (0..3).firstOrNull {
                rule.onNodeWithTag("simon_pad_$it").fetchSemanticsNode().config[SemanticsProperties.Selected]
            } ?: -1
            // A pad counts once per lighting: repeated polls of the same lit pad add nothing, but
            // a dark poll between two lightings of one pad lets it count twice.
            if (lit != -1 && lit != last) seen += lit
            last = lit
        }
        return seen
    }

    @Test fun repeatedSequenceScoresAndWrongPadEndsTheRound() {
        val saved = mutableListOf<Int>()
        rule.setContent { SimonScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        click("simon_play_button")
        val first = watch()
        assertEquals(1, first.size)
        click("simon_pad_${first[0]}")
        // Repeating the one-pad sequence raises the shown score to 1 and saves it once.
        rule.onNodeWithText("SCORE").onParent().onChildAt(1).assertTextEquals("1")
        assertEquals(listOf(1), saved)
        click("simon_pad_${(first[0] + 1) % 4}") // during the playback: ignored
        val second = watch()
        // The second playback has two pads and starts with the first round's pad, so the sequence
        // grows at its end.
        assertEquals(listOf(2, first[0]), listOf(second.size, second[0]))
        // Status counts correct inputs so far against the sequence length.
        rule.onNodeWithTag("simon_status").assertTextEquals("YOUR TURN 0/2")
        // (n + 1) % 4 always differs from n; for example, pad 3 gives pad 0.
        click("simon_pad_${(second[0] + 1) % 4}")
        rule.onNodeWithText("Score: 1 pts", substring = true).assertExists()
        // The failed round adds no save, so saved still holds only the 1.
        assertEquals(listOf(1), saved)
    }

    @Test fun inputContinuesOnARightPrefixCompletesOnTheWholeAndFailsOnAWrongPad() {
        val sequence = listOf(3, 0, 3)
        // A correct prefix gives CONTINUE, the full sequence COMPLETE, and any mismatch WRONG.
        assertEquals(SimonStep.CONTINUE, checkSimonInput(sequence, listOf(3, 0)))
        assertEquals(SimonStep.COMPLETE, checkSimonInput(sequence, listOf(3, 0, 3)))
        assertEquals(SimonStep.WRONG, checkSimonInput(sequence, listOf(3, 1)))
    }
}
