package com.example.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Domain data class representing a single soap block on the grid.
 */
data class SoapBlock(
    val row: Int,
    val col: Int,
    var isCut: Boolean = false,
    val color: Color
)
