/*
 * Holds a dust spot's index, position, and changeable opacity (default 0.8).
 */
package com.example.ui.screens

data class DustSpot(
    val idx: Int,
    val x: Float,
    val y: Float,
    var opacity: Float = 0.8f
)
