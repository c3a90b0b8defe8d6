package com.example.ui.screens

// Auxiliary projectile data
data class Projectile(
    var x: Float, // x position
    var y: Float, // y position
    var vx: Float, // horizontal velocity
    var vy: Float, // vertical velocity
    val colorIndex: Int // index of the projectile's color
)
