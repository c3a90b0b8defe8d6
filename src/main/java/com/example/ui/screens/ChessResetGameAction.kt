/*
 * Packs the chess screen's mutable states into a no-argument function object. Calling it forwards
 * all of them to resetGame, so it can be passed wherever a () -> Unit callback is expected.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class ChessResetGameAction(
    private val boardState: MutableState<Array<Array<ChessPiece?>>>,
    private val selectedPos: MutableState<Pair<Int, Int>?>,
    private val validMoves: MutableState<List<Pair<Int, Int>>>,
    private val isWhiteTurn: MutableState<Boolean>,
    private val moveHistory: MutableState<List<String>>,
    private val winnerMessage: MutableState<String?>,
    private val moveCount: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        resetGame(boardState, selectedPos, validMoves, isWhiteTurn, moveHistory, winnerMessage, moveCount)
    }
}
