/*
 * Covers the bubble shooter screen and the helpers that fly a shot, place it and decide the round.
 * The screen test taps along the top of the play area, spreading shots over eight columns until
 * something scores, then fires into column 3 until the round ends, replaying any round lost at
 * zero. The pure tests use projectiles and small boards, where a GameBubble is given as row,
 * column, colour and an optional popped flag.
 */
package com.example.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BubbleShooterScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun popsAGroupThenPlaysTheRoundOut() {
        val saved = mutableListOf<Int>()
        rule.setContent { BubbleShooterScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        val play = rule.onAllNodesWithTag("bubble_shooter_play_button")
        // Matches nodes whose text is exactly "0", taken as the sign that nothing has scored yet.
        val zero = rule.onAllNodesWithText("0")
        // Shoot across the columns until a group pops (again after a round lost at 0), then into
        // one column until the round ends.
        var shot = 0
        // Stops once a round is over with a score above zero, or after 400 shots.
        while (!(play.fetchSemanticsNodes().isNotEmpty() && zero.fetchSemanticsNodes().isEmpty()) && shot++ < 400) {
            if (play.fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithTag("bubble_shooter_play_button").performClick()
            rule.mainClock.advanceTimeBy(16)
            // Before any score the column cycles with shot % 8 to find a match; once scored, every
            // shot goes to column 3 to stack it and end the round.
            val col = if (zero.fetchSemanticsNodes().isEmpty()) 3 else shot % 8
            rule.onNodeWithTag("bubble_shooter_play_area").performTouchInput {
                // Columns are eighths of the width, tapped at their centre near the top, so column
                // 3 sits at 3.5 / 8 of the width.
                click(Offset(width * (col + 0.5f) / 8, height * 0.05f))
            }
            rule.mainClock.advanceTimeBy(800)
        }
        val score = saved.last()
        rule.onAllNodesWithText("$score").assertCountEquals(2)
        rule.onNodeWithText("Score: $score").assertExists()
    }

    @Test fun aShotBouncesOffAWallAndSticksAtTheTopOrBesideABubble() {
        val board = listOf(GameBubble(0, 3, 0))
        val (bounced, stuck) = flyBubbleProjectile(Projectile(0.07f, 0.5f, -0.02f, -0.02f, 1), board)
        // A shot at x 0.07 moving left at -0.02 meets the wall, its vx turns to +0.02, and it does
        // not stick.
        assertEquals(0.02f to null, bounced.vx to stuck)
        // Near the top, at y 0.01, it sticks at row 0, column 0.
        assertEquals(0 to 0, flyBubbleProjectile(Projectile(0.07f, 0.01f, 0f, -0.03f, 1), board).second)
        // Rising under the bubble at row 0, column 3, it sticks directly below it at row 1, column
        // 3.
        assertEquals(1 to 3, flyBubbleProjectile(Projectile(0.4375f, 0.17f, 0f, -0.03f, 1), board).second)
        assertEquals(1 to 4, flyBubbleProjectile(Projectile(0.51f, 0.08f, -0.03f, -0.03f, 1), board).second)
    }

    @Test fun threeOfAColourPopAndScoreOneEach() {
        val board = listOf(GameBubble(0, 0, 1), GameBubble(0, 1, 1), GameBubble(0, 2, 2), GameBubble(1, 1, 0))
        val shot = placeBubbleShooterBubble(board, 1, 0, 1)
        assertEquals(3, shot.popped)
        // The placed bubble is appended last. It and the two colour-1 bubbles of row 0 pop, while
        // the colour-2 and colour-0 bubbles stay.
        assertEquals(listOf(true, true, false, false, true), shot.bubbles.map { it.isPopped })
        // Colour 2 beside the single colour-2 bubble makes only two, so nothing pops.
        assertEquals(0, placeBubbleShooterBubble(board, 1, 2, 2).popped)
    }

    @Test fun aClearedBoardWinsAndABubbleOnTheBottomRowLoses() {
        assertEquals(true, bubbleShooterWon(listOf(GameBubble(0, 0, 1, true))))
        assertEquals(false, bubbleShooterWon(listOf(GameBubble(11, 0, 1))))
        // null means the round goes on: a bubble on row 10 is not yet on the bottom row, and a
        // popped one on row 11 does not lose.
        assertNull(bubbleShooterWon(listOf(GameBubble(10, 0, 1), GameBubble(11, 1, 1, true))))
        // With colour 2 the only unpopped colour left, the next shot is colour 2 and the popped
        // colour 3 is not offered.
        assertEquals(2, nextBubbleShooterColor(listOf(GameBubble(0, 0, 2), GameBubble(0, 1, 3, true))))
    }
}
