/*
 * Plays balloon pop through its screen on a fixed 360 by 720 dp window and checks the balloon
 * stepping helper alone. The screen test starts a round, taps the first balloon that appears, and
 * lets time run until the play button returns, which marks the end of the round. It then checks
 * that the score, the saved scores, the lives and the end message agree.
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
class BalloonPopScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Reads the number shown in the text node beside a label such as "SCORE".
     */
    private fun shown(label: String) = rule.onNodeWithText(label).onSiblings().onFirst()
        .fetchSemanticsNode().config[SemanticsProperties.Text].single().text.toInt()

    /**
     * The play button is present only while no round is running.
     */
    private fun roundOver() = rule.onAllNodesWithTag("balloon_play_button").fetchSemanticsNodes().isNotEmpty()

    @Test fun aTappedBalloonScoresAndThreeEscapesEndTheRound() {
        val saved = mutableListOf<Int>()
        rule.setContent { BalloonPopScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("balloon_play_button").performClick()
        // With the clock held, 800 ms gives at least one balloon time to appear.
        rule.mainClock.advanceTimeBy(800)
        rule.onAllNodesWithTag("balloon_balloon").onFirst().performClick()
        rule.mainClock.advanceTimeBy(16)
        assertEquals(1, shown("SCORE"))
        var steps = 0
        // 200 steps of 160 ms bound the wait at 32 s of game time.
        while (steps++ < 200 && !roundOver()) rule.mainClock.advanceTimeBy(160)
        assertEquals(1, shown("SCORE"))
        assertEquals(listOf(1), saved)
        rule.onNodeWithTag("balloon_lives").assertTextEquals("🤍🤍🤍")
        rule.onNodeWithText("Too many balloons got away. Score: 1").assertExists()
    }

    @Test fun balloonsEscapeOnceTheirBottomPassesTheTop() {
        val balloons = listOf(Balloon(0, 0.1f, -0.1f, accentPink), Balloon(1, 0.5f, -0.05f, accentBlue))
        // With speed 0.05 each balloon rises by 0.05: balloon 0 goes from -0.1 to -0.15 and
        // escapes, balloon 1 moves to -0.1 and stays, so one escape is counted.
        assertEquals(BalloonTick(listOf(Balloon(1, 0.5f, -0.1f, accentBlue)), 1), stepBalloons(balloons, speed = 0.05f))
    }
}
