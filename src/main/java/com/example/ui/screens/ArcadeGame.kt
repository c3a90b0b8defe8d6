/*
 * Holds one game's id, title, emoji and the Screen value it is paired with.
 */
package com.example.ui.screens

import com.example.viewmodel.Screen

data class ArcadeGame(
    val id: String,
    val title: String,
    val emoji: String,
    val screen: Screen
)
