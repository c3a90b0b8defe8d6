/*
 * Lists the six piece kinds that ChessPiece maps to symbols.
 */
package com.example.ui.screens

enum class ChessPieceType {
    PAWN, ROOK, KNIGHT, BISHOP, QUEEN, KING
}
