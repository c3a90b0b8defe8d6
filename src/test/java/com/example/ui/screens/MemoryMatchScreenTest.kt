/*
 * Tests the MemoryMatchScreen card game on a 16-card deal with time advanced by hand. The
 * full-game test first flips neighbouring cards two at a time to learn every face, then flips the
 * pairs still unmatched and checks the match counter, the move total and the saved score of 100
 * minus moves. The second test checks that a pair pending when the board is reset does not act on
 * the new deal.
 */
package com.example.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MemoryMatchScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun matchesEveryPairAndSavesHundredMinusMoves() {
        val saved = mutableListOf<Int>()
        rule.mainClock.autoAdvance = false
        rule.setContent { MemoryMatchScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        fun card(i: Int) = rule.onNodeWithTag("memory_card_$i")
        // Flips two cards 50 ms apart, reads both faces, then waits 1100 ms for the pair to be
        // settled before the next flip.
        fun flip(a: Int, b: Int): List<String> {
            listOf(a, b).forEach { card(it).performClick(); rule.mainClock.advanceTimeBy(50) }
            val faces = listOf(a, b).map { card(it).fetchSemanticsNode().config[SemanticsProperties.Text].single().text }
            rule.mainClock.advanceTimeBy(1100)
            return faces
        }
        // Turn the cards over two by two to see the deal, then pair up what is left.
        val dealt = (0 until 16 step 2).flatMap { flip(it, it + 1) }
        // Groups card indexes by face; a pair already matched by the sweep sits at an even index
        // and the one after it, like 4 and 5, and every other pair, like 2 and 9, is left.
        val left = (0 until 16).groupBy { dealt[it] }.values.filter { it[0] % 2 == 1 || it[1] != it[0] + 1 }
        // The pairs found by chance during the sweep are already counted on screen.
        var matches = 8 - left.size
        rule.onNodeWithText("$matches / 8").assertExists()
        for ((a, b) in left) {
            assertEquals(listOf(dealt[a], dealt[a]), flip(a, b))
            rule.onNodeWithText("${++matches} / 8").assertExists()
        }
        // Eight sweep moves plus one per leftover pair; three leftovers give 11 moves and a saved
        // score of 89.
        val moves = 8 + left.size
        rule.onNodeWithText("You scanned all matching card pairs in just $moves moves!").assertExists()
        assertEquals(listOf(100 - moves), saved)
    }

    @Test fun resetWhileAPairIsPendingLeavesTheNewDealAlone() {
        rule.mainClock.autoAdvance = false
        rule.setContent { MemoryMatchScreen(currentHighScore = 0, onSaveHighScore = {}, onBack = {}) }
        fun face(i: Int) = rule.onNodeWithTag("memory_card_$i").fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        listOf(0, 1).forEach { rule.onNodeWithTag("memory_card_$it").performClick(); rule.mainClock.advanceTimeBy(50) }
        // The reset comes within the 1100 ms while the first pair is still pending.
        rule.onNodeWithTag("memory_reset_button").performClick()
        rule.onNodeWithTag("memory_card_0").performClick()
        rule.mainClock.advanceTimeBy(1100)
        // The pair turned over before the reset must neither turn the new card back nor count a match.
        assertNotEquals("❓", face(0))
        rule.onNodeWithText("0 / 8").assertExists()
    }
}
