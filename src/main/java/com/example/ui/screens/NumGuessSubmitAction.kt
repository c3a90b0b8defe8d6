/*
 * Bundles submitGuess's inputs into a () -> Unit: the high score as read at construction, the save
 * callback and five states. Each call forwards all of them to submitGuess.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class NumGuessSubmitAction(
    private val currentHighScore: Int,
    private val onSaveHighScore: (Int) -> Unit,
    private val currentInput: MutableState<String>,
    private val tipMessage: MutableState<String>,
    private val attempts: MutableState<Int>,
    private val targetNum: MutableState<Int>,
    private val hasWon: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        submitGuess(currentHighScore, onSaveHighScore, currentInput, tipMessage, attempts, targetNum, hasWon)
    }
}
