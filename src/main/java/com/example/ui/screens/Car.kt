/*
 * Holds a car's offset percentage, speed and color as immutable values.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

data class Car(
    val offsetPercentage: Float,
    val speed: Float,
    val color: Color
)
