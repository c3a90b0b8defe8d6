/*
 * Tests tic-tac-toe through its screen, first against the bot and then in Pass & Play, and through
 * checkWinner and getBotMove. Cells are numbered 0 to 8 row by row, as the line list in
 * checkWinner shows. The board helper turns a nine-character string into that list, with any
 * character other than X or O read as an empty cell.
 */
package com.example.ui.screens

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ui.screens.Player.NONE
import com.example.ui.screens.Player.O
import com.example.ui.screens.Player.X
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TicTacToeScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun beatsTheBotThenWinsPassAndPlaySavingTheWinCount() {
        val saved = mutableListOf<Int>()
        rule.mainClock.autoAdvance = false
        rule.setContent { TicTacToeScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        // Each tap advances 700 ms so the bot's reply is composed before the board is read.
        fun tap(i: Int) { rule.onNodeWithTag("ttt_cell_$i").performClick(); rule.mainClock.advanceTimeBy(700) }
        fun isO(i: Int) = rule.onAllNodes(hasTestTag("ttt_cell_$i") and hasText("◯")).fetchSemanticsNodes().isNotEmpty()
        tap(0)
        // After X opens in a corner, the bot takes the centre.
        assertTrue(isO(4))
        tap(8) // the bot takes a free corner; X blocks it and forks
        val corner = if (isO(2)) 2 else 6
        // X takes the corner opposite the bot's; with the bot on 2, X holds 0, 6 and 8 and
        // threatens both 3 and 7.
        tap(8 - corner)
        tap(if (corner == 2) 7 else 5) // the bot blocked the lower threat
        rule.onNodeWithText("YOU WIN! 🎉").assertExists()
        assertEquals(listOf(1), saved)

        rule.onNodeWithText("Pass & Play 📱").performClick()
        // X fills the top row 0, 1, 2 while O holds 3 and 4.
        listOf(0, 3, 1, 4, 2).forEach { tap(it) }
        rule.onNodeWithText("Player X Wins! 🏆").assertExists()
        // The Pass & Play win raises the saved count to 2, so wins count across both modes.
        assertEquals(listOf(1, 2), saved)
        assertTrue("2" in rule.shownTexts())
    }

    private fun board(s: String) = s.map { when (it) { 'X' -> X; 'O' -> O; else -> NONE } }

    @Test fun checkWinnerFindsEachLineAndNoWinnerOtherwise() {
        for (line in listOf("012", "345", "678", "036", "147", "258", "048", "246")) {
            for (p in listOf(X, O)) {
                // Every one of the eight lines, filled by either player, is found; the line string
                // doubles as the assertion message.
                assertEquals(line, p, checkWinner(List(9) { if ('0' + it in line) p else NONE }))
            }
        }
        assertEquals(NONE, checkWinner(board(".........")))
        // A full board with no line gives NONE.
        assertEquals(NONE, checkWinner(board("XOXXOOOXX")))
    }

    @Test fun botWinsBeforeBlockingThenTakesCentreThenACorner() {
        // The bot holds 3 and 4 and takes 5 to win, instead of blocking X at 2.
        assertEquals(5, getBotMove(board("XX.OO....")))
        // With no win of its own, the bot blocks X at 2.
        assertEquals(2, getBotMove(board("XX..O....")))
        assertEquals(4, getBotMove(board("X........")))
        // Repeated ten times so that each of the bot's choices is checked against the two free
        // corners.
        repeat(10) { assertTrue(getBotMove(board("O...X...X")) in listOf(2, 6)) }
        // A full board leaves no move, so the result is -1.
        assertEquals(-1, getBotMove(board("XOXXOOOXX")))
    }
}
