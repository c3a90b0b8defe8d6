/*
 * Binds the word pool, a high-score snapshot, the save callback and four states. Each call passes
 * its one String argument to checkWord, last, after the bound values.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class TypeCheckWordAction(
    private val wordPool: List<String>,
    private val currentHighScore: Int,
    private val onSaveHighScore: (Int) -> Unit,
    private val userInput: MutableState<String>,
    private val currentWord: MutableState<String>,
    private val score: MutableState<Int>,
    private val timeLeft: MutableState<Int>,
) : (String) -> Unit {
    override fun invoke(word: String) {
        checkWord(wordPool, currentHighScore, onSaveHighScore, userInput, currentWord, score, timeLeft, word)
    }
}
