/*
 * Closed set of states; only Result carries data, a timeMs and points.
 */
package com.example.ui.screens

sealed interface GameState {
    object Idle : GameState
    object Waiting : GameState
    object TapNow : GameState
    data class Result(val timeMs: Long, val points: Int) : GameState
    object TooEarly : GameState
}
