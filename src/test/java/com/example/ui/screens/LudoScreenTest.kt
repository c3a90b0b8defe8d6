/*
 * Plays Ludo through the rendered screen by turning token positions into board cells, so moves can
 * be chosen and their effects checked. start, run before each test, records the hub centre and one
 * cell's width. centers and cell then map node bounds to row * 10 + col numbers, and roll presses
 * the dice button and reads the face. position and cellAt translate between a cell and a
 * per-colour progress count from 0 (yard) to 29 (hub) along a shared 28-cell loop. One test waits
 * for a first six; the other plays until both a capture and a refused overshoot have been seen,
 * then resets the board.
 */
package com.example.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Board cells are written row * 10 + col; the hub is 44. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class LudoScreenTest {
    @get:Rule val rule = createComposeRule()
    private val saved = mutableListOf<Int>()
    /**
     * The 28 loop cells in blue's order of travel; red walks the same list starting 14 cells
     * further on.
     */
    private val track = listOf(83, 73, 63, 53, 52, 51, 50, 40, 30, 31, 32, 33, 23, 13, 3, 4, 5, 15, 25, 35,
        36, 37, 38, 48, 58, 57, 56, 55)
    private var origin = Offset.Zero
    private var size = 0f

    @Before fun start() {
        rule.mainClock.autoAdvance = false
        rule.setContent { LudoScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        // The trophy marks the hub, the centre cell 44, which is the origin for every cell
        // calculation.
        origin = centers(hasText("🏆"), true).single()
        val xs = centers(hasText("♜"), true).map { it.x } // yards: columns 1, 2, 6 and 7
        // The leftmost and rightmost tokens lie six cells apart, so the spread divided by 6 is one
        // cell's width in pixels.
        size = (xs.max() - xs.min()) / 6
    }

    private fun centers(m: SemanticsMatcher, unmerged: Boolean) =
        rule.onAllNodes(m, unmerged).fetchSemanticsNodes().map { it.boundsInRoot.center }
    private fun cell(c: Offset) =
        44 + ((c.y - origin.y) / size).roundToInt() * 10 + ((c.x - origin.x) / size).roundToInt()
    private fun tokens() = centers(hasText("♜"), true).map(::cell)
    /**
     * Only tokens the current player may move carry a click action; this uses the merged tree, the
     * same one click uses, so indexes line up.
     */
    private fun movable() = centers(hasText("♜") and hasClickAction(), false).map(::cell)
    private fun click(cell: Int) {
        // Picks the clickable node whose cell matches; indexOf returns -1 for a cell that is not
        // movable, and that index then fails the lookup.
        rule.onAllNodes(hasText("♜") and hasClickAction())[movable().indexOf(cell)].performClick()
        rule.mainClock.advanceTimeBy(50)
    }
    private fun isBlueTurn() = "BLUE PLAYER'S TURN ⚪" in rule.shownTexts()
    private fun roll(): Int {
        rule.onNodeWithText("ROLL INDICE 🎲").performClick()
        // Advances 700 ms before the face is read.
        rule.mainClock.advanceTimeBy(700)
        // Finds the one single-character text that is a die face and returns its index plus one,
        // so the third face reads as 3.
        return rule.shownTexts().firstNotNullOf { t -> "⚀⚁⚂⚃⚄⚅".indexOf(t).takeIf { t.length == 1 && it >= 0 } } + 1
    }
    /**
     * Yard cells are 0 and the hub is 29. Blue counts from track index 0, so cell 83 is 1; red
     * starts at index 14, so cell 3 is (14 + 14) % 28 + 1 = 1.
     */
    private fun position(cell: Int, blue: Boolean) = when (cell) {
        71, 72, 16, 17 -> 0
        44 -> 29
        else -> track.indexOf(cell).let { if (blue) it + 1 else (it + 14) % 28 + 1 }
    }
    /**
     * Inverse of position: blue progress p is track[p - 1], red is track[(p + 13) % 28], so red
     * progress 1 gives index 14, which is cell 3.
     */
    private fun cellAt(pos: Int, blue: Boolean) = if (pos == 29) 44 else track[if (blue) pos - 1 else (pos + 13) % 28]

    @Test fun rollsUntilASixBringsATokenOutAndPassesTheTurn() {
        // A six is expected well within 300 rolls; if none comes, the test fails after the loop.
        repeat(300) {
            val blue = isBlueTurn()
            if (roll() == 6) {
                // Blue's yard includes 71 and red's includes 16; a six lets that token out onto
                // its colour's first track cell.
                click(if (blue) 71 else 16)
                // After the six, blue's token sits on 83 or red's on 3, and the other three tokens
                // stay in the yards.
                assertEquals(if (blue) listOf(16, 17, 72, 83) else listOf(3, 17, 71, 72), tokens().sorted())
                assertEquals(!blue, isBlueTurn())
                assertTrue(saved.isEmpty())
                return
            }
            // Without a six there is nothing to move; a message appears and 1300 ms later the turn
            // passes.
            rule.onNodeWithText("No moves available! Switching turn...").assertExists()
            rule.mainClock.advanceTimeBy(1300)
            assertEquals(!blue, isBlueTurn())
        }
        fail("no 6 in 300 rolls")
    }

    @Test fun captureSendsATokenHomeAndOnlyAnExactRollFinishesThenResetClearsTheBoard() {
        var captured = false
        var overshot = false
        var rolls = 0
        // Plays on until both a capture and a refused overshoot have been seen, giving up after
        // 1500 rolls.
        while (!(captured && overshot) && rolls++ < 1500) {
            val blue = isBlueTurn()
            val dice = roll()
            val mine = movable()
            // Every token that is not clickable this turn is treated as a possible capture target.
            val theirs = tokens() - mine.toSet()
            val pos = mine.map { position(it, blue) }
            // A token on the board whose progress plus the roll passes 29, say 26 plus 5, must not
            // move, and the turn must stay with the same player.
            pos.indexOfFirst { it > 0 && it + dice > 29 }.takeIf { it >= 0 }?.let {
                val before = tokens()
                click(mine[it]) // past the hub: refused
                assertEquals(before, tokens())
                assertEquals(blue, isBlueTurn())
                overshot = true
            }
            // A move is legal for a yard token on a six, or for a board token that lands on or
            // before the hub.
            val legal = pos.indices.filter { (pos[it] == 0 && dice == 6) || (pos[it] > 0 && pos[it] + dice <= 29) }
            if (legal.isEmpty()) {
                // With no legal move, wait out the 1300 ms automatic turn switch.
                rule.mainClock.advanceTimeBy(1300)
                continue
            }
            // A token leaving the yard lands on progress 1; any other token lands on its progress
            // plus the roll.
            fun target(i: Int) = cellAt(if (pos[i] == 0) 1 else pos[i] + dice, blue)
            // Prefers a move landing on a non-clickable token; the hub is excluded, so landing
            // there is never counted as a capture.
            val hit = legal.firstOrNull { target(it) in theirs && target(it) != 44 }
            // The opponent's yard cells, where a captured token must reappear.
            val home = if (blue) listOf(16, 17) else listOf(71, 72)
            val homeBefore = tokens().count { it in home }
            // Without a capture, moves the token ranked highest, with yard tokens ranked 99 so
            // leaving the yard comes first, otherwise the furthest along.
            click(mine[hit ?: legal.maxBy { if (pos[it] == 0) 99 else pos[it] }])
            if (hit != null) {
                // A capture adds exactly one token to the opponent's yard.
                assertEquals(homeBefore + 1, tokens().count { it in home })
                captured = true
            }
            // A finished game is reset so play can go on until both events are seen.
            if (rule.shownTexts().any { it.endsWith("IS THE CHAMP!") }) rule.onNodeWithText("Reset").performClick()
        }
        assertTrue(captured && overshot)

        rule.onNodeWithText("Reset").performClick()
        rule.mainClock.advanceTimeBy(50)
        // Reset puts all four tokens back in their yards.
        assertEquals(listOf(16, 17, 71, 72), tokens().sorted())
        assertTrue(isBlueTurn())
        rule.onNodeWithText("Roll the dice to start!").assertExists()
        // The die shows its first face again after the reset.
        assertTrue("⚀" in rule.shownTexts())
    }
}
