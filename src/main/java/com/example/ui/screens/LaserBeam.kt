package com.example.ui.screens

// Laser Beam items
data class LaserBeam(val id: Int, val x: Float, val y: Float)
