package com.example.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Domain data class representing soap shaving flakes when cut.
 */
data class SoapShaving(
    val x: Float,
    val y: Float,
    val vx: Float,
    val vy: Float,
    val color: Color,
    val rotation: Float,
    val scale: Float,
    val opacity: Float = 1f
)
