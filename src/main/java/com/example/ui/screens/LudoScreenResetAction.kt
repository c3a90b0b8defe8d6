/*
 * Stores the nine state holders once and exposes them as a no-argument function, so the reset can
 * be passed anywhere a () -> Unit callback is expected.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

// Calls resetGame with the Ludo screen's state holders
internal class LudoScreenResetAction(
    private val blueTokens: MutableState<List<LudoToken>>,
    private val redTokens: MutableState<List<LudoToken>>,
    private val diceVal: MutableState<Int>,
    private val isRolling: MutableState<Boolean>,
    private val hasRolled: MutableState<Boolean>,
    private val isBlueTurn: MutableState<Boolean>,
    private val winnerMessage: MutableState<String?>,
    private val totalRolls: MutableState<Int>,
    private val actionTip: MutableState<String>,
) : () -> Unit {
    /**
     * Each call forwards the same stored holders by name to resetGame, so its changes land in the
     * state the screen itself reads.
     */
    override fun invoke() = resetGame(
        blueTokens = blueTokens,
        redTokens = redTokens,
        diceVal = diceVal,
        isRolling = isRolling,
        hasRolled = hasRolled,
        isBlueTurn = isBlueTurn,
        winnerMessage = winnerMessage,
        totalRolls = totalRolls,
        actionTip = actionTip,
    )
}
