/*
 * A bubble fixed at one grid cell, with changeable colour and popped flag.
 */
package com.example.ui.screens

data class GameBubble(
    val row: Int,
    val col: Int,
    var colorIndex: Int,
    var isPopped: Boolean = false
)
