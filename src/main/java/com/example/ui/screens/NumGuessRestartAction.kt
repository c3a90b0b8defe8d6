/*
 * Captures the guessing game's five states and, when invoked as a () -> Unit, passes them to
 * restart in the same order.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class NumGuessRestartAction(
    private val targetNum: MutableState<Int>,
    private val currentInput: MutableState<String>,
    private val tipMessage: MutableState<String>,
    private val attempts: MutableState<Int>,
    private val hasWon: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        restart(targetNum, currentInput, tipMessage, attempts, hasWon)
    }
}
