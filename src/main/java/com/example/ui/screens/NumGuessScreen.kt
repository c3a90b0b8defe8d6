/*
 * Runs a number guessing game: a secret from 1 to 100 is drawn, and each valid typed guess gets a
 * higher or lower tip until it matches. The composable owns five remembered state holders and
 * hands the holders themselves, not their values, to the submit and restart actions. submitGuess
 * and restart take the same holders in the same order and write them directly, so the screen
 * recomposes with the new tip, count and win. The score shown stays 0 until a win and then comes
 * from numGuessScore on the attempt count. A new best is saved inside submitGuess at the moment of
 * the win.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlin.random.Random

/**
 * Shown whenever the tip is empty, which is the case at start and after a restart.
 */
private const val NUM_GUESS_START_TIP = "I'm thinking of a number from 1 to 100."

/**
 * Guess a secret number from 1 to 100 with higher / lower tips. A win scores 110 - 10 per
 * attempt, at least 10.
 */
@Composable
fun NumGuessScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // nextInt's upper bound is exclusive, so 101 gives a secret from 1 to 100.
    val targetNum = remember { mutableStateOf(Random.nextInt(1, 101)) }
    // Raw field text, kept exactly as typed and parsed only on submit.
    val currentInput = remember { mutableStateOf("") }
    val tipMessage = remember { mutableStateOf("") }
    // Counts valid guesses only, the winning one included.
    val attempts = remember { mutableStateOf(0) }
    val hasWon = remember { mutableStateOf(false) }

    // Rebuilt when the best or the callback changes, since the submit action keeps the best it
    // was built with.
    val submit = remember(currentHighScore, onSaveHighScore) {
        // The holders are passed as MutableState objects, so writes made outside this composable
        // still reach this screen.
        NumGuessSubmitAction(currentHighScore, onSaveHighScore, currentInput, tipMessage, attempts, targetNum, hasWon)
    }
    // No keys are needed, because the five holders are remembered once and stay the same objects
    // while the screen is composed.
    val restartGame = remember { NumGuessRestartAction(targetNum, currentInput, tipMessage, attempts, hasWon) }

    // Four attempts give 110 - 40 = 70 points; from the tenth attempt on the score is the floor of
    // 10.
    val score = if (hasWon.value) numGuessScore(attempts.value) else 0

    GameScreenFrame(
        id = "num_guess",
        title = "NUMBER GUESS 🔢",
        score = score,
        best = maxOf(currentHighScore, score),
        onBack = onBack,
        onReset = restartGame
    ) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = if (hasWon.value) pastelGreen else pastelBlue)
        ) {
            Text(
                text = tipMessage.value.ifEmpty { NUM_GUESS_START_TIP },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).testTag("num_guess_tip"),
                color = if (hasWon.value) accentGreen else accentBlue,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )
        }

        Text(
            text = "Attempts: ${attempts.value}",
            modifier = Modifier.padding(bottom = 12.dp).testTag("num_guess_attempts"),
            color = textMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )

        // After a win the input card gives way to the result card, so no more guesses can be
        // typed.
        if (hasWon.value) {
            StartCard(
                id = "num_guess",
                headline = "YOU GOT IT! 🎉",
                message = "The number was ${targetNum.value}. Found in ${attempts.value} attempts for $score points.",
                buttonText = "NEW GAME",
                onPlay = restartGame
            )
        } else {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A number keyboard is only a hint, so the text can still hold anything;
                    // submitGuess checks it.
                    OutlinedTextField(
                        value = currentInput.value,
                        onValueChange = { currentInput.value = it },
                        modifier = Modifier.fillMaxWidth().testTag("num_guess_input"),
                        label = { Text("Your guess (1-100)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape = RoundedCornerShape(14.dp)
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Button(
                            onClick = submit,
                            modifier = Modifier.weight(1f).height(52.dp).testTag("num_guess_guess_button"),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = accentPurple)
                        ) {
                            Text("GUESS", color = classicWhite, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                        }
                        Button(
                            onClick = restartGame,
                            modifier = Modifier.weight(1f).height(52.dp).testTag("num_guess_new_game"),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = classicWhite),
                            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                        ) {
                            Text("NEW GAME", color = textNavy, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/** The points of a win after [attempts] guesses: 100 for the first, 10 fewer each, at least 10. */
fun numGuessScore(attempts: Int): Int = maxOf(10, 110 - 10 * attempts)

/**
 * Checks the typed guess. Input that is not a whole number from 1 to 100 only sets a tip; any
 * other guess counts as an attempt and gets a higher / lower tip, or wins.
 */
internal fun submitGuess(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    currentInput: MutableState<String>,
    tipMessage: MutableState<String>,
    attempts: MutableState<Int>,
    targetNum: MutableState<Int>,
    hasWon: MutableState<Boolean>
) {
    // Calls after a win change nothing, so attempts and the saved best stay as they were at the
    // win.
    if (hasWon.value) return
    // trim lets " 42 " through; toIntOrNull gives null for empty text, "4.5", letters or a number
    // too big for Int.
    val guess = currentInput.value.trim().toIntOrNull()
    // Rejected input leaves the attempts and the secret untouched.
    if (guess == null || guess !in 1..100) {
        tipMessage.value = "Please enter a whole number from 1 to 100."
        SoundHelper.playFailure()
        return
    }
    // Counted before the comparison, so a first-try win has 1 attempt and scores 100.
    attempts.value += 1
    when {
        // A low guess asks for higher: guess 30 against secret 57 shows "Higher than 30".
        guess < targetNum.value -> {
            tipMessage.value = "Higher than $guess ⬆️"
            SoundHelper.playTick()
        }
        guess > targetNum.value -> {
            tipMessage.value = "Lower than $guess ⬇️"
            SoundHelper.playTick()
        }
        else -> {
            // Set first; from here on the guard above blocks further guesses, and the screen
            // switches to the result card.
            hasWon.value = true
            tipMessage.value = "Correct! It was $guess 🎉"
            SoundHelper.playSuccess()
            // Computed from the updated count, so it matches the score the screen shows for this
            // win.
            val score = numGuessScore(attempts.value)
            // Saves only when the win beats the best this call was given.
            if (score > currentHighScore) {
                onSaveHighScore(score)
            }
        }
    }
}

/** Draws a new secret number and clears the input, tip, attempts and win. */
internal fun restart(
    targetNum: MutableState<Int>,
    currentInput: MutableState<String>,
    tipMessage: MutableState<String>,
    attempts: MutableState<Int>,
    hasWon: MutableState<Boolean>
) {
    SoundHelper.playClick()
    // A fresh draw can repeat the last secret, one chance in 100.
    targetNum.value = Random.nextInt(1, 101)
    // Clearing the tip brings back the start text, because an empty tip shows NUM_GUESS_START_TIP.
    currentInput.value = ""
    tipMessage.value = ""
    attempts.value = 0
    hasWon.value = false
}
