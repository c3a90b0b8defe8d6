/*
 * Tests the typing game through its screen and through checkWord. The screen test reads the shown
 * word and types it in upper case with spaces around it. It then checks that the field clears, the
 * score reaches 1 and the round ends at 30 s. The checkWord tests pass MutableState holders and
 * read back what each call left in them.
 */
package com.example.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TypeScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun aWordTypedRightScoresAndTheRoundEndsAfter30Seconds() {
        val saved = mutableListOf<Int>()
        rule.setContent { TypeScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("type_play_button").performClick()
        // One frame lets the first word be shown before it is read.
        rule.mainClock.advanceTimeByFrame()
        val word = rule.tagText("type_word")
        // The upper case and surrounding spaces test that the match ignores both.
        rule.onNodeWithTag("type_input").performTextInput(" ${word.uppercase()} ")
        rule.mainClock.advanceTimeByFrame()
        // A matched word clears the input field.
        assertEquals("", rule.onNodeWithTag("type_input").fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        rule.assertFrameScore(1)

        // At 29 s the input is still shown; one more second ends the round.
        rule.mainClock.advanceTimeBy(29_000)
        rule.onNodeWithTag("type_input").assertExists()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("TIME'S UP! ⏰").assertExists()
        assertEquals(listOf(1), saved)
    }

    @Test fun onlyTheCurrentWordScoresAndSavesOnceItBeatsTheBest() {
        val saved = mutableListOf<Int>()
        val input = mutableStateOf("")
        val word = mutableStateOf("apple")
        val score = mutableStateOf(0)
        val pool = listOf("apple", "river")
        // The state set to 5 here, and to 0 in the last test, decides whether input is taken at
        // all; the best score passed in is 1.
        fun type(text: String) = checkWord(pool, 1, { saved += it }, input, word, score, mutableStateOf(5), text)

        type("appl")
        // A partial word stays in the input and scores nothing.
        assertEquals("appl" to 0, input.value to score.value)
        type("  ApPlE ")
        // A match clears the input, moves to the next pool word and scores 1, which does not beat
        // the best of 1, so nothing is saved.
        assertEquals(listOf("", "river", 1), listOf(input.value, word.value, score.value))
        assertEquals(emptyList<Int>(), saved)
        type("river")
        // A score of 2 beats the best and is saved; the word wraps back to the start of the pool.
        assertEquals(2 to "apple", score.value to word.value)
        assertEquals(listOf(2), saved)
    }

    @Test fun nothingIsTakenOnceTheTimeIsUp() {
        val input = mutableStateOf("")
        val score = mutableStateOf(0)
        // The save callback throws, so any save attempt would fail the test.
        checkWord(typeWordPool, 0, { error("saved") }, input, mutableStateOf("apple"), score, mutableStateOf(0), "apple")
        assertEquals("" to 0, input.value to score.value)
    }
}
