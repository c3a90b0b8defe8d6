/*
 * Card with fixed id and emoji plus changeable flipped and matched flags.
 */
package com.example.ui.screens

data class MemoryCard(
    val id: Int,
    val emoji: String,
    var isFlipped: Boolean = false,
    var isMatched: Boolean = false
)
