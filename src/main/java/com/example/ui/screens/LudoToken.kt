package com.example.ui.screens

// Represents a player piece in Ludo
data class LudoToken(val id: Int, val position: Int, val isBlue: Boolean)
