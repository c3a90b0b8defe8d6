/*
 * Checks the timed arithmetic quiz on MathRushScreen and the problem generator behind it. The
 * screen test solves each shown problem with solve, taps a right and then a wrong option, checks
 * the score and the feedback line, and lets the 30 s round run out. The generator test uses 300
 * fixed seeds to check answers, option sets and that all three operators occur.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertTextEquals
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
import kotlin.random.Random

/**
 * Parses "a op b = ?" into its three parts; any operator other than + and - is taken as
 * multiplication, so "7 × 6 = ?" gives 42.
 */
private fun solve(problem: String): Int {
    val (a, op, b) = problem.removeSuffix(" = ?").split(" ")
    return when (op) {
        "+" -> a.toInt() + b.toInt()
        "-" -> a.toInt() - b.toInt()
        else -> a.toInt() * b.toInt()
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp")
class MathRushScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun aRightPickScoresAWrongOneShowsTheAnswerAndTheRoundEndsAfter30Seconds() {
        val saved = mutableListOf<Int>()
        rule.setContent { MathRushScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("math_rush_play_button").performClick()
        // Each tap is followed by one frame so the new problem and score are composed before they
        // are read.
        rule.mainClock.advanceTimeByFrame()
        fun pick(right: Boolean): Int {
            val answer = solve(rule.tagText("math_rush_problem"))
            // Takes the first of the four options whose text equals the answer when right is true,
            // or differs from it when right is false.
            val option = (0..3).first { (rule.tagText("math_rush_option_$it") == "$answer") == right }
            rule.onNodeWithTag("math_rush_option_$option").performClick()
            rule.mainClock.advanceTimeByFrame()
            return answer
        }
        pick(right = true)
        rule.assertFrameScore(1)

        // A wrong pick leaves the score at 1 and shows the right answer in the feedback line.
        val answer = pick(right = false)
        rule.onNodeWithTag("math_rush_feedback").assertTextEquals("✗ The answer is $answer")
        // The feedback clears to a single space one second later.
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithTag("math_rush_feedback").assertTextEquals(" ")
        rule.assertFrameScore(1)

        // 1000 ms plus 29000 ms brings the round to its full 30 s, after which the score is saved
        // once.
        rule.mainClock.advanceTimeBy(29_000)
        rule.onNodeWithText("TIME'S UP! ⏰").assertExists()
        assertEquals(listOf(1), saved)
    }

    @Test fun problemsAreRightAndOfferFourDistinctChoicesWithTheAnswerAmongThem() {
        val signs = mutableSetOf<String>()
        // Seeding Random with 0 to 299 makes every generated problem repeatable.
        repeat(300) { seed ->
            val problem = generateMathRushProblem(Random(seed))
            signs += problem.text.split(" ")[1]
            assertEquals(solve(problem.text), problem.answer)
            assertEquals(4, problem.options.toSet().size)
            // The four options are distinct, include the answer and are never negative.
            assertTrue(problem.answer in problem.options && problem.options.all { it >= 0 })
        }
        // Across the seeds every one of the three operators is produced.
        assertEquals(setOf("+", "-", "×"), signs)
    }
}
