package com.example.ui.screens

// Tic Tac Toe state
enum class Player {
    NONE, X, O
}
