/*
 * Pairs a piece type with its side and maps that pair to a Unicode chess symbol, using outline
 * glyphs for white and filled glyphs for black.
 */
package com.example.ui.screens

data class ChessPiece(val type: ChessPieceType, val isWhite: Boolean) {
    fun getSymbol(): String {
        return when (type) {
            ChessPieceType.KING -> if (isWhite) "♔" else "♚"
            ChessPieceType.QUEEN -> if (isWhite) "♕" else "♛"
            ChessPieceType.ROOK -> if (isWhite) "♖" else "♜"
            ChessPieceType.BISHOP -> if (isWhite) "♗" else "♝"
            ChessPieceType.KNIGHT -> if (isWhite) "♘" else "♞"
            ChessPieceType.PAWN -> if (isWhite) "♙" else "♟"
        }
    }
}
