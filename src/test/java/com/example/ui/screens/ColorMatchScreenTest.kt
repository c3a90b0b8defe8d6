/*
 * Tests the colour word game, in which the screen shows a colour word drawn in some ink and the
 * player says whether the two agree. The screen test reads both word and ink from the semantics
 * tree to give one right and then one wrong answer. It checks that the right answer scores and
 * saves 1 and that the wrong one ends the round without saving again. The other tests call
 * isColorMatchAnswerRight and nextColorMatchRound directly, where a ColorMatchRound holds word and
 * ink as indices into colorMatchColors.
 */
package com.example.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.random.Random

@RunWith(AndroidJUnit4::class)
class ColorMatchScreenTest {
    @get:Rule val rule = createComposeRule()

    // Reads the word and the ink it is drawn in, as shown.
    private fun inkMatchesWord(): Boolean {
        val node = rule.onNodeWithTag("color_match_word").fetchSemanticsNode()
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the text's layout, whose style carries the ink
        // actually drawn.
        node.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val word = node.config[SemanticsProperties.Text][0].text
        // Looks up the word's colour in colorMatchColors and compares it with the drawn ink;
        // throws if the word is not in the list.
        return colorMatchColors.first { it.first == word }.second == layouts[0].layoutInput.style.color
    }

    /**
     * Picks the button that makes the answer right or wrong as asked: when ink matches word and a
     * right answer is wanted, it presses "match".
     */
    private fun answer(right: Boolean) = rule.onNodeWithTag(
        if (inkMatchesWord() == right) "color_match_match" else "color_match_no_match"
    ).performClick()

    @Test fun rightAnswerScoresAndWrongOneEndsTheRound() {
        val saved = mutableListOf<Int>()
        rule.setContent { ColorMatchScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.onNodeWithTag("color_match_play_button").performClick()
        answer(right = true)
        rule.onNodeWithText("SCORE").onParent().onChildAt(1).assertTextEquals("1")
        assertEquals(listOf(1), saved)
        answer(right = false)
        rule.onNodeWithText("Score: 1 pts", substring = true).assertExists()
        // The wrong answer adds no further save.
        assertEquals(listOf(1), saved)
    }

    @Test fun answerIsRightExactlyWhenItSaysWhetherInkAndWordAgree() {
        assertTrue(isColorMatchAnswerRight(ColorMatchRound(2, 2), saidMatch = true))
        assertTrue(!isColorMatchAnswerRight(ColorMatchRound(2, 2), saidMatch = false))
        assertTrue(isColorMatchAnswerRight(ColorMatchRound(2, 4), saidMatch = false))
        assertTrue(!isColorMatchAnswerRight(ColorMatchRound(2, 4), saidMatch = true))
    }

    @Test fun roundsMatchAboutHalfTheTimeWithInksInRange() {
        val random = Random(7)
        val rounds = List(600) { nextColorMatchRound(random) }
        assertTrue(rounds.all { it.word in colorMatchColors.indices && it.ink in colorMatchColors.indices })
        // Over 600 seeded rounds, 240..360 means 40 to 60 percent of rounds match.
        assertTrue(rounds.count { it.word == it.ink } in 240..360)
    }
}
