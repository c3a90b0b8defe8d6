package com.example.ui.screens

// Moving beam in Laser Dodge
data class LaserDodgeBeam(
    val id: Int,
    val x: Float,
    var y: Float,
    val speed: Float,
    val widthFactor: Float = 0.05f
)
