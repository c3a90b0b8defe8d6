/*
 * Lists the two game modes, VS_BOT and LOCAL_2P.
 */
package com.example.ui.screens

enum class GameMode {
    VS_BOT, LOCAL_2P
}
