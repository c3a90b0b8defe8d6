/*
 * Tests the whack-a-mole game at two levels: MoleScreen driven by a manual clock, and the pure
 * round functions moleWhack, moleTick and moleNextHole on MoleRound values. The screen test taps
 * the mole once and lets MOLE_ROUND_MS pass, expecting a score of 1 to be shown and saved. The
 * unit tests fix when a tap scores, how the mole's display time and the round time count down, and
 * that the next hole is never the current one.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MoleScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun whackingTheMoleScoresAndTheRoundEndsAfter30Seconds() {
        val saved = mutableListOf<Int>()
        rule.setContent { MoleScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("mole_play_button").performClick()
        rule.mainClock.advanceTimeBy(16)
        // The mole is the only node showing this emoji, so tapping it is a hit.
        rule.onNodeWithText("🐹").performClick()
        rule.mainClock.advanceTimeBy(16)
        rule.onNodeWithText("SCORE").onParent().onChildAt(1).assertTextEquals("1")
        rule.mainClock.advanceTimeBy(MOLE_ROUND_MS.toLong())
        rule.onNodeWithText("You whacked 1 moles.").assertExists()
        assertEquals(listOf(1), saved)
    }

    @Test fun onlyATapOnTheMoleBeforeTheEndScoresAndSendsItElsewhere() {
        val round = MoleRound(hole = 4)
        // A tap on the mole's hole scores one point and moves the mole to another hole.
        val hit = moleWhack(round, 4)
        assertEquals(1, hit.score)
        assertNotEquals(4, hit.hole)
        // A tap on any other hole returns the round unchanged.
        assertEquals(round, moleWhack(round, 3))
        val over = round.copy(timeLeftMs = 0)
        // Once no time is left, even a tap on the mole changes nothing.
        assertEquals(over, moleWhack(over, 4))
    }

    @Test fun theMoleMovesWhenItsTimeIsUpAndTheRoundEndsWhenTimeRunsOut() {
        // One 16 ms tick takes showLeftMs from 20 to 4 and the round time down by 16, and the mole
        // stays in hole 4.
        val stays = moleTick(MoleRound(hole = 4, showLeftMs = 20), 16)
        assertEquals(MoleRound(timeLeftMs = MOLE_ROUND_MS - 16, hole = 4, showLeftMs = 4), stays)
        // The next tick would take showLeftMs below zero, so the mole moves and its display time
        // starts again at MOLE_SHOW_MS.
        val moved = moleTick(stays, 16)
        assertNotEquals(4, moved.hole)
        assertEquals(MOLE_SHOW_MS, moved.showLeftMs)
        // A tick as long as the remaining time ends the round, and further ticks leave it as it
        // is.
        val over = moleTick(MoleRound(timeLeftMs = 16), 16)
        assertEquals(true, over.isOver)
        assertEquals(over, moleTick(over, 16))
    }

    @Test fun theNextHoleIsAnyOtherHole() {
        val random = Random(1)
        // 200 seeded draws from each hole cover all eight other holes and never the one the mole
        // is in.
        for (hole in 0..8) assertEquals((0..8).toSet() - hole, List(200) { moleNextHole(hole, random) }.toSet())
    }
}
