/*
 * Tests the number-guessing game both through NumGuessScreen and through the state-level
 * submitGuess and numGuessScore. The screen test plays by halving the range from 1 to 100 on each
 * Higher or Lower tip, then checks the attempts, the score and the saved value, and that Play
 * again clears them. The other tests call submitGuess on bare mutable states to check input
 * validation, the tips, the win, and the rule that only a better score is saved.
 */
package com.example.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp")
class NumGuessScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun tip() = rule.tagText("num_guess_tip")

    /**
     * Types the guess, presses the guess button and returns the tip it produced.
     */
    private fun guess(text: String): String {
        rule.onNodeWithTag("num_guess_input").performTextReplacement(text)
        rule.onNodeWithTag("num_guess_guess_button").performClick()
        return tip()
    }

    @Test fun halvingOnTheTipsFindsTheNumberAndTheWinIsScoredAndSaved() {
        val saved = mutableListOf<Int>()
        // A best of 30 is below any possible winning score here, so the win must be saved.
        rule.setContent { NumGuessScreen(currentHighScore = 30, onSaveHighScore = { saved += it }, onBack = {}) }
        val start = tip()
        var low = 1
        var high = 100
        var attempts = 0
        // Binary search: 50 first, then 75 after "Higher", and so on until the tip is neither
        // Higher nor Lower.
        while (low <= high) {
            val mid = (low + high) / 2
            attempts++
            val tip = guess("$mid")
            if (tip.startsWith("Higher")) low = mid + 1 else if (tip.startsWith("Lower")) high = mid - 1 else break
        }
        val points = 110 - 10 * attempts // 7 halvings at most, so above 30
        rule.onNodeWithTag("num_guess_attempts").assertTextEquals("Attempts: $attempts")
        rule.assertFrameScore(points)
        assertEquals(listOf(points), saved)

        // Play again resets attempts and score, restores the opening tip and clears the input.
        rule.onNodeWithTag("num_guess_play_button").performClick()
        rule.onNodeWithTag("num_guess_attempts").assertTextEquals("Attempts: 0")
        rule.assertFrameScore(0)
        assertEquals(start, tip())
        assertEquals("", rule.onNodeWithTag("num_guess_input").fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
    }

    @Test fun onlyAWholeNumberFrom1To100CountsAsAnAttempt() {
        val tip = mutableStateOf("")
        val attempts = mutableStateOf(0)
        for (input in listOf("", "abc", "0", "101")) {
            // Each invalid input (empty, not a number, 0 or 101) gets the "whole number" tip, and
            // the save callback, which would throw, is never reached.
            submitGuess(0, { error("saved") }, mutableStateOf(input), tip, attempts, mutableStateOf(42), mutableStateOf(false))
            assertTrue(tip.value.contains("whole number"))
        }
        // None of the invalid inputs counts as an attempt.
        assertEquals(0, attempts.value)
    }

    @Test fun guessesTipHigherOrLowerAndAWinEndsTheGameSavingOnlyABetterScore() {
        val input = mutableStateOf("")
        val tip = mutableStateOf("")
        val attempts = mutableStateOf(0)
        val won = mutableStateOf(false)
        fun submit(text: String) {
            input.value = text
            // A best of 80 with 42 as the number to find.
            submitGuess(80, { error("saved") }, input, tip, attempts, mutableStateOf(42), won)
        }
        submit("10")
        assertTrue(tip.value.startsWith("Higher"))
        submit("80")
        assertTrue(tip.value.startsWith("Lower"))
        submit(" 42 ") // 80 points after two misses: equal to the best, so not saved
        // The padded " 42 " is accepted as a correct third attempt and marks the game won.
        assertEquals(3 to true, attempts.value to won.value)
        submit("42") // a won game takes no more guesses
        assertEquals(3, attempts.value)
    }

    @Test fun scoreDropsTenAnAttemptToAFloorOfTen() {
        // One attempt scores 100; ten attempts score 110 - 100 = 10; twenty-five would go below,
        // so they are held at 10.
        assertEquals(listOf(100, 10, 10), listOf(1, 10, 25).map { numGuessScore(it) })
    }
}
