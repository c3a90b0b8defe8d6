/*
 * Runs a two-player chess game on one screen. ChessScreen keeps the board, selection, highlighted
 * targets, turn, recent move log, winner text and move count in remembered Compose state, and
 * draws them as a turn header, an 8×8 grid and a log card. Each square tap goes to
 * handleSquareClick, which either selects a piece of the side to move or applies a move to a
 * copied board. To find a piece's targets, it asks isValidChessMove about all 64 squares, and
 * isValidChessMove uses isPathClear for sliding pieces. Taking a king ends the game and reports a
 * score through onSaveHighScore, and resetGame sets every holder back to its starting value.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.utils.SoundHelper

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChessScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // Each value is kept both as a MutableState holder and as a delegated variable. The composable
    // reads and writes through the delegates, while the holder objects themselves are what the
    // reset action receives.
    val boardStateHolder = remember { mutableStateOf(getInitialChessBoard()) }
    var boardState by boardStateHolder
    val selectedPosHolder = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var selectedPos by selectedPosHolder
    val validMovesHolder = remember { mutableStateOf<List<Pair<Int, Int>>>(emptyList()) }
    var validMoves by validMovesHolder
    val isWhiteTurnHolder = remember { mutableStateOf(true) }
    var isWhiteTurn by isWhiteTurnHolder
    val moveHistoryHolder = remember { mutableStateOf<List<String>>(emptyList()) }
    var moveHistory by moveHistoryHolder
    val winnerMessageHolder = remember { mutableStateOf<String?>(null) }
    var winnerMessage by winnerMessageHolder

    // Moves count
    val moveCountHolder = remember { mutableStateOf(0) }
    // Counts single moves by either side, not pairs of moves. It grows once per move that does not
    // end the game, and it feeds the score.
    var moveCount by moveCountHolder

    val resetAction = remember {
        // Built once from the seven holder objects and used below as the Refresh button's click
        // handler, so it must be usable as a no-argument function value.
        ChessResetGameAction(
            boardStateHolder, selectedPosHolder, validMovesHolder, isWhiteTurnHolder,
            moveHistoryHolder, winnerMessageHolder, moveCountHolder
        )
    }

    // Returns empty for an empty square or for a piece of the side not moving. Otherwise it tries
    // every one of the 64 squares as a target. The starting square never appears, because
    // isValidChessMove refuses a target holding a piece of the same colour, and that includes the
    // piece itself.
    fun calculateValidMoves(row: Int, col: Int): List<Pair<Int, Int>> {
        val piece = boardState[row][col] ?: return emptyList()
        if (piece.isWhite != isWhiteTurn) return emptyList()

        val list = mutableListOf<Pair<Int, Int>>()
        for (r in 0..7) {
            for (c in 0..7) {
                if (isValidChessMove(row, col, r, c, piece, boardState)) {
                    list.add(Pair(r, c))
                }
            }
        }
        return list
    }

    fun handleSquareClick(row: Int, col: Int) {
        // Once a king is taken, taps are ignored until the game is reset.
        if (winnerMessage != null) return // game won/frozen

        val clickedPiece = boardState[row][col]

        // With a selection in place there are three cases: a highlighted target makes a move,
        // another piece of the side to move takes over the selection, and any other tap clears it.
        if (selectedPos != null) {
            // Check if user is selecting another piece or targeting a move
            if (validMoves.contains(Pair(row, col))) {
                // Execute Move!
                val movingPiece = boardState[selectedPos!!.first][selectedPos!!.second]!!
                // Read before the board is replaced, so the log and the win check see what stood
                // on the target square.
                val capturedPiece = boardState[row][col]
                
                // Record move
                val moveStr = "${movingPiece.getSymbol()}${getNotation(selectedPos!!)}→${getNotation(row, col)}" +
                              if (capturedPiece != null) "⚔️" else ""
                // Example: a white pawn moving from row 6 column 4 to row 4 column 4 logs its
                // symbol followed by e2→e4. Only the six newest entries are kept, and the oldest
                // is dropped first.
                moveHistory = (moveHistory + moveStr).takeLast(6)

                // Move logic
                val newBoard = boardState.map { it.clone() }.toTypedArray()
                // The board is copied row by row, so the previous array stays unchanged and
                // boardState receives a new object. mutableStateOf compares arrays by identity, so
                // writing back the same mutated array would not trigger recomposition.
                newBoard[row][col] = movingPiece
                newBoard[selectedPos!!.first][selectedPos!!.second] = null

                // Pawn promotion: a pawn reaching the first or last row becomes a Queen
                if (movingPiece.type == ChessPieceType.PAWN && (row == 0 || row == 7)) {
                    // Only the pawn's colour carries over to the new queen. White pawns move
                    // toward row 0 and black pawns toward row 7, so each can promote only on the
                    // opponent's back rank.
                    newBoard[row][col] = ChessPiece(ChessPieceType.QUEEN, movingPiece.isWhite)
                }

                // Selection and highlights are cleared together with the board update, so no
                // target from the old position stays clickable.
                boardState = newBoard
                selectedPos = null
                validMoves = emptyList()

                // Check Win (King captured)
                if (capturedPiece?.type == ChessPieceType.KING) {
                    // A king capture ends play here. The turn and move count are left as they
                    // were, so the header keeps the winner text beside the final count.
                    winnerMessage = if (movingPiece.isWhite) "WHITE WINS! 👑" else "BLACK WINS! 👑"
                    SoundHelper.playSuccess()
                    // Example: a win after 23 counted moves scores 33. With a stored high score of
                    // 40 the callback receives 40, because it is given the larger of the two.
                    val newScore = moveCount + 10
                    onSaveHighScore(newScore.coerceAtLeast(currentHighScore))
                } else {
                    SoundHelper.playClick()
                    // The turn passes and the count grows only for moves that did not end the
                    // game.
                    isWhiteTurn = !isWhiteTurn
                    moveCount++
                }

                return
            } else if (clickedPiece != null && clickedPiece.isWhite == isWhiteTurn) {
                // User selected a different piece of their side
                selectedPos = Pair(row, col)
                // Tapping another piece of the same side moves the selection directly, with no
                // deselect tap needed first.
                validMoves = calculateValidMoves(row, col)
                SoundHelper.playTick()
                return
            } else {
                // Deselect
                selectedPos = null
                // Any other tap clears the selection. That includes an empty square that is not a
                // target and an opponent piece that cannot be captured.
                validMoves = emptyList()
            }
        } else {
            // No piece selected yet
            if (clickedPiece != null && clickedPiece.isWhite == isWhiteTurn) {
                // With nothing selected, taps on empty squares or on opponent pieces do nothing.
                selectedPos = Pair(row, col)
                validMoves = calculateValidMoves(row, col)
                SoundHelper.playTick()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("♟️ Chess", fontWeight = FontWeight.Black, color = Color(0xFF15766D)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back", tint = Color(0xFF15766D))
                    }
                },
                actions = {
                    IconButton(onClick = resetAction) {
                        Icon(imageVector = Icons.Default.Refresh, contentDescription = "Reset", tint = Color(0xFF15766D))
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pastelBackground)
                .padding(paddingValues)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Turn header
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = if (isWhiteTurn) Color.White else textNavy),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When set, the winner text replaces the turn line. The colours still follow
                    // isWhiteTurn, which stays on the winner's side after the capture.
                    Text(
                        text = winnerMessage ?: if (isWhiteTurn) "WHITE'S TURN ⚪ (Bottom)" else "BLACK'S TURN ⚫ (Top)",
                        color = if (isWhiteTurn) Color(0xFF0F172A) else Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Moves: $moveCount",
                        color = if (isWhiteTurn) textMuted else Color(0xFF94A3B8),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Chess Board
            Box(
                modifier = Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF334155)) // frame color
                    .padding(4.dp)
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // Row 0 is drawn at the top, so black starts at the top and white at the
                    // bottom, matching the Top and Bottom labels in the header.
                    for (r in 0..7) {
                        Row(modifier = Modifier.weight(1f)) {
                            for (c in 0..7) {
                                // Dark squares are those where row plus column is odd, so row 0
                                // column 0 is light.
                                val isDark = (r + c) % 2 == 1
                                val squareColor = if (isDark) Color(0xFF475569) else Color(0xFFE2E8F0)
                                
                                val isSelected = selectedPos == Pair(r, c)
                                val isValid = validMoves.contains(Pair(r, c))

                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .background(
                                            when {
                                                // The selected square's colour takes priority over
                                                // the valid-target colour, which takes priority over
                                                // the plain square colour.
                                                isSelected -> Color(0xFFFBBF24).copy(alpha = 0.8f) // Yellow glow highlight
                                                isValid -> accentGreen.copy(alpha = 0.6f) // Valid move highlight
                                                else -> squareColor
                                            }
                                        )
                                        .clickable { handleSquareClick(r, c) },
                                    contentAlignment = Alignment.Center
                                ) {
                                    val piece = boardState[r][c]
                                    if (piece != null) {
                                        Text(
                                            text = piece.getSymbol(),
                                            color = if (piece.isWhite) Color.White else Color.Black,
                                            fontSize = 32.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }

                                    // Center valid dot indicator point
                                    if (isValid && piece == null) {
                                        // The dot marks only empty targets. Capture targets show
                                        // only the green background under the enemy piece.
                                        Box(
                                            modifier = Modifier.size(12.dp).clip(CircleShape).background(Color(0x9910B981))
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Move Logs
            Card(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        text = "MATCH LOGS",
                        color = textMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Until the first move is logged, the placeholder fills the rest of the card's
                    // height.
                    if (moveHistory.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                text = "Make your move to start the battlefield! ⚔️",
                                color = Color(0xFF94A3B8),
                                fontSize = 13.sp
                            )
                        }
                    } else {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Reversed so the newest move is listed first. Index 0 is therefore
                            // the last move, which after a win is the king capture.
                            moveHistory.reversed().forEachIndexed { i, log ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.Top,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(text = log, color = Color.Unspecified, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    if (i == 0 && winnerMessage != null) Text(text = "Captured king to win!", color = textMuted, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// This must reset every state holder the screen reads, or stale selection or history would carry
// into the new game.
internal fun resetGame(
    boardState: MutableState<Array<Array<ChessPiece?>>>,
    selectedPos: MutableState<Pair<Int, Int>?>,
    validMoves: MutableState<List<Pair<Int, Int>>>,
    isWhiteTurn: MutableState<Boolean>,
    moveHistory: MutableState<List<String>>,
    winnerMessage: MutableState<String?>,
    moveCount: MutableState<Int>,
) {
    // A fresh board from getInitialChessBoard, so no rows are shared with the finished game.
    boardState.value = getInitialChessBoard()
    selectedPos.value = null
    validMoves.value = emptyList()
    // White always moves first in a new game.
    isWhiteTurn.value = true
    moveHistory.value = emptyList()
    winnerMessage.value = null
    moveCount.value = 0
}

/**
 * Column 0 maps to file a and row 0 to rank 8, since row 0 is black's back rank. For example, row
 * 6 column 4 gives e2. Indexes are not range checked.
 */
fun getNotation(pos: Pair<Int, Int>): String {
    val col = pos.second
    val row = pos.first
    val file = ('a' + col).toString()
    val rank = 8 - row
    return "$file$rank"
}

/**
 * Same mapping as the Pair overload, for callers that hold row and column separately.
 */
fun getNotation(row: Int, col: Int): String {
    val file = ('a' + col).toString()
    val rank = 8 - row
    return "$file$rank"
}

/**
 * Builds new arrays on every call, so each game starts from a board of its own. Black fills rows 0
 * and 1 and white rows 6 and 7, with queens in column 3, file d, and kings in column 4, file e.
 */
fun getInitialChessBoard(): Array<Array<ChessPiece?>> {
    val board = Array(8) { arrayOfNulls<ChessPiece>(8) }
    // Black pieces at top
    for (c in 0..7) {
        board[1][c] = ChessPiece(ChessPieceType.PAWN, false)
    }
    board[0][0] = ChessPiece(ChessPieceType.ROOK, false)
    board[0][7] = ChessPiece(ChessPieceType.ROOK, false)
    board[0][1] = ChessPiece(ChessPieceType.KNIGHT, false)
    board[0][6] = ChessPiece(ChessPieceType.KNIGHT, false)
    board[0][2] = ChessPiece(ChessPieceType.BISHOP, false)
    board[0][5] = ChessPiece(ChessPieceType.BISHOP, false)
    board[0][3] = ChessPiece(ChessPieceType.QUEEN, false)
    board[0][4] = ChessPiece(ChessPieceType.KING, false)

    // White pieces at bottom
    for (c in 0..7) {
        board[6][c] = ChessPiece(ChessPieceType.PAWN, true)
    }
    board[7][0] = ChessPiece(ChessPieceType.ROOK, true)
    board[7][7] = ChessPiece(ChessPieceType.ROOK, true)
    board[7][1] = ChessPiece(ChessPieceType.KNIGHT, true)
    board[7][6] = ChessPiece(ChessPieceType.KNIGHT, true)
    board[7][2] = ChessPiece(ChessPieceType.BISHOP, true)
    board[7][5] = ChessPiece(ChessPieceType.BISHOP, true)
    board[7][3] = ChessPiece(ChessPieceType.QUEEN, true)
    board[7][4] = ChessPiece(ChessPieceType.KING, true)

    return board
}

/**
 * Judges a move only by piece geometry, blocking pieces and the colour of the target. All four
 * coordinates must be within 0..7, because the target is read straight from the board. A move onto
 * a square held by the same colour is refused first, which also rules out a zero-length move.
 */
fun isValidChessMove(fromR: Int, fromC: Int, toR: Int, toC: Int, piece: ChessPiece, board: Array<Array<ChessPiece?>>): Boolean {
    val destPiece = board[toR][toC]
    if (destPiece != null && destPiece.isWhite == piece.isWhite) return false

    val dr = toR - fromR
    val dc = toC - fromC

    when (piece.type) {
        ChessPieceType.PAWN -> {
            // Row indexes fall as white advances, so white's direction is -1 and black's is +1.
            val direction = if (piece.isWhite) -1 else 1
            if (dc == 0 && dr == direction && destPiece == null) return true
            val startRow = if (piece.isWhite) 6 else 1
            // Example: a white pawn on row 6 may go to row 4 only if rows 5 and 4 in its column
            // are both empty.
            if (dc == 0 && dr == 2 * direction && fromR == startRow && destPiece == null && board[fromR + direction][fromC] == null) return true
            // A diagonal step is allowed only as a capture. The colour test repeats the check made
            // before the when.
            if (Math.abs(dc) == 1 && dr == direction && destPiece != null && destPiece.isWhite != piece.isWhite) return true
            return false
        }
        ChessPieceType.ROOK -> {
            // Straight lines only. The squares in between must be empty, and the target square was
            // already checked above.
            if (dr != 0 && dc != 0) return false
            return isPathClear(fromR, fromC, toR, toC, board)
        }
        ChessPieceType.BISHOP -> {
            if (Math.abs(dr) != Math.abs(dc)) return false
            return isPathClear(fromR, fromC, toR, toC, board)
        }
        ChessPieceType.QUEEN -> {
            // Accepts both the rook and bishop shapes, then uses the same blocking check for
            // either.
            if (dr == 0 || dc == 0 || Math.abs(dr) == Math.abs(dc)) {
                return isPathClear(fromR, fromC, toR, toC, board)
            }
            return false
        }
        ChessPieceType.KNIGHT -> {
            // Knights jump over pieces, so no path check is made.
            if ((Math.abs(dr) == 2 && Math.abs(dc) == 1) || (Math.abs(dr) == 1 && Math.abs(dc) == 2)) return true
            return false
        }
        ChessPieceType.KING -> {
            // One square in any direction. No other king move is accepted here.
            return Math.abs(dr) <= 1 && Math.abs(dc) <= 1
        }
    }
}

/**
 * Walks from the square after the start toward the target one step at a time and returns false at
 * the first occupied square; neither end square is checked. Callers pass only straight or diagonal
 * displacements, because the loop stops only when it lands exactly on the target. Example: from
 * row 7 column 0 to row 4 column 0, the steps are -1 and 0, so rows 6 and 5 are checked.
 */
fun isPathClear(fromR: Int, fromC: Int, toR: Int, toC: Int, board: Array<Array<ChessPiece?>>): Boolean {
    val stepR = if (toR > fromR) 1 else if (toR < fromR) -1 else 0
    val stepC = if (toC > fromC) 1 else if (toC < fromC) -1 else 0

    // When start and target are the same, this first position is already the target, so the loop
    // never runs and the result is true.
    var currR = fromR + stepR
    var currC = fromC + stepC
    while (currR != toR || currC != toC) {
        if (board[currR][currC] != null) return false
        currR += stepR
        currC += stepC
    }
    return true
}
