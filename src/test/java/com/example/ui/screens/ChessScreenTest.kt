/*
 * Tests chess on a 411 by 891 dp screen and through isValidChessMove and isPathClear. Squares are
 * numbered 0 to 63 row by row from the top left, so square n is row n / 8, column n % 8. Black
 * starts on rows 0 and 1 and white on rows 6 and 7. The screen test plays a four-move capture of
 * the black king, then checks the win, the saved score and the reset board. The board and canMove
 * helpers build sparse boards and ask, for one piece, whether each target square is a legal move.
 */
package com.example.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ui.screens.ChessPieceType.BISHOP
import com.example.ui.screens.ChessPieceType.KING
import com.example.ui.screens.ChessPieceType.KNIGHT
import com.example.ui.screens.ChessPieceType.PAWN
import com.example.ui.screens.ChessPieceType.QUEEN
import com.example.ui.screens.ChessPieceType.ROOK
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ChessScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun movesPiecesUntilAKingIsTakenThenResets() {
        val saved = mutableListOf<Int>()
        rule.setContent { ChessScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        // The 64 squares, row by row, are the clickable nodes without an icon description.
        fun square(sq: Int) = rule.onAllNodes(
            hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))[sq]
        // A move is two taps: one selects the piece and the next picks its target.
        fun move(from: Int, to: Int) { square(from).performClick(); square(to).performClick() }
        // Square 52 is row 6, column 4, and square 44 is row 5, column 4.
        move(52, 44) // e2-e3
        square(44).assertTextEquals("♙")
        rule.onNodeWithText("BLACK'S TURN ⚫ (Top)").assertExists()
        rule.onNodeWithText("Moves: 1").assertExists()
        move(13, 21) // f7-f6
        move(59, 31) // Qd1-h5
        move(8, 16) // a7-a6
        // The queen lands on square 4, where the black king starts, and taking it ends the game.
        move(31, 4) // Qh5xe8
        rule.onNodeWithText("WHITE WINS! 👑").assertExists()
        square(4).assertTextEquals("♕")
        assertEquals(listOf(4 + 10), saved)

        // After reset, white moves first, the counter is back to 0, and both king and queen are on
        // their home squares.
        rule.onNodeWithContentDescription("Reset").performClick()
        rule.onNodeWithText("WHITE'S TURN ⚪ (Bottom)").assertExists()
        rule.onNodeWithText("Moves: 0").assertExists()
        square(4).assertTextEquals("♚")
        square(59).assertTextEquals("♕")
    }

    private fun board(vararg pieces: Pair<Int, ChessPiece>) =
        Array(8) { arrayOfNulls<ChessPiece>(8) }.also { b -> pieces.forEach { (sq, p) -> b[sq / 8][sq % 8] = p } }

    private fun canMove(b: Array<Array<ChessPiece?>>, from: Int, vararg to: Int) =
        to.map { isValidChessMove(from / 8, from % 8, it / 8, it % 8, b[from / 8][from % 8]!!, b) }

    /**
     * Short names keep the expected lists readable.
     */
    private val t = true
    private val f = false

    @Test fun pawnsStepForwardDoubleFromHomeAndCaptureDiagonally() {
        val start = getInitialChessBoard()
        // From e2 the pawn may move one or two rows up, but not three, and not diagonally onto the
        // empty square 43.
        assertEquals(listOf(t, t, f, f), canMove(start, 52, 44, 36, 28, 43)) // white e2
        assertEquals(listOf(t, t, f), canMove(start, 12, 20, 28, 36)) // black e7
        val b = board(36 to ChessPiece(PAWN, t), 27 to ChessPiece(PAWN, f), 29 to ChessPiece(ROOK, t),
            28 to ChessPiece(KNIGHT, f))
        // The pawn on 36 takes the black pawn on 27. Square 29 holds its own rook, 28 is blocked
        // by the knight and so 20 is too, and 44 lies backwards.
        assertEquals(listOf(t, f, f, f, f), canMove(b, 36, 27, 29, 28, 20, 44)) // blocked, no double, no back
    }

    @Test fun rookBishopAndQueenSlideOnlyOverEmptySquares() {
        val b = board(27 to ChessPiece(QUEEN, t), 29 to ChessPiece(PAWN, f), 45 to ChessPiece(PAWN, t))
        // The queen on 27 reaches 24 and 3 along open lines, stops short of 31 because the black
        // pawn on 29 blocks it, and may take that pawn. It reaches 0 along an open diagonal,
        // cannot reach 54 behind the white pawn on 45, and 44 lies on no line from it.
        assertEquals(listOf(t, f, t, t, f, t, f), canMove(b, 27, 24, 31, 29, 3, 54, 0, 44))
        // As a rook the same piece keeps the straight moves but loses the diagonal to 0.
        b[3][3] = ChessPiece(ROOK, t)
        assertEquals(listOf(t, f, t, f), canMove(b, 27, 24, 31, 3, 0))
        // A black bishop takes the white pawn on 45 but cannot pass it to 54, and it cannot move
        // straight to 24.
        b[3][3] = ChessPiece(BISHOP, f)
        assertEquals(listOf(t, t, f, f), canMove(b, 27, 0, 45, 54, 24))
        val start = getInitialChessBoard()
        // From row 7 column 0 the path up is blocked by the pawn on row 6; rows 5 to 2 are empty
        // both straight up and diagonally; and from row 7 column 2 the diagonal passes the pawn on
        // row 6, column 1.
        assertEquals(listOf(f, t, t, f), listOf(isPathClear(7, 0, 5, 0, start), isPathClear(5, 0, 2, 0, start),
            isPathClear(5, 0, 2, 3, start), isPathClear(7, 2, 5, 0, start)))
    }

    @Test fun knightsJumpAndKingsStepOneSquare() {
        val start = getInitialChessBoard()
        // The knight on 57 (row 7, column 1) jumps to 42 and 40; 41 is straight ahead and 51 holds
        // its own pawn.
        assertEquals(listOf(t, t, f, f), canMove(start, 57, 42, 40, 41, 51))
        val b = board(27 to ChessPiece(KING, f), 19 to ChessPiece(PAWN, t), 26 to ChessPiece(PAWN, f))
        // The black king on 27 steps diagonally to 18 and 36 and takes the white pawn on 19; 26
        // holds its own pawn and 29 is two columns away.
        assertEquals(listOf(t, t, t, f, f), canMove(b, 27, 18, 36, 19, 26, 29))
    }
}
