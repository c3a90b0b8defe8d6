/*
 * Runs a 30-second typing round. The screen shows a random word from typeWordPool and a text field
 * that sends every change to a TypeCheckWordAction built from the same MutableState objects the
 * screen reads. checkWord applies the matching rules to a new field text against those states: a
 * match scores, clears the field and draws another word. A LaunchedEffect counts timeLeft down
 * once a second and ends the round at zero. startRound resets all state and bumps round.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay

/** The seconds of one round. */
const val TYPE_ROUND_SECONDS = 30

/** The fixed words a round draws from. */
val typeWordPool = listOf(
    "apple", "river", "planet", "guitar", "yellow", "window", "garden", "rocket",
    "castle", "pencil", "dragon", "silver", "forest", "bridge", "jungle", "orange",
    "puzzle", "candle", "marble", "pirate", "thunder", "rabbit", "island", "coffee",
    "mirror", "shadow", "button", "winter", "summer", "galaxy"
)

/**
 * Type as many words as possible in thirty seconds. Each word typed right scores a point and
 * brings the next word.
 */
@Composable
fun TypeScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // These are plain MutableState holders rather than delegates, so the same objects can be
    // passed into the check action and written from there.
    val userInput = remember { mutableStateOf("") }
    // The first word is drawn once, when the screen enters composition; startRound draws another.
    val currentWord = remember { mutableStateOf(typeWordPool.random()) }
    val score = remember { mutableStateOf(0) }
    val timeLeft = remember { mutableStateOf(TYPE_ROUND_SECONDS) }
    val isPlaying = remember { mutableStateOf(false) }
    val gameOver = remember { mutableStateOf(false) }
    // Bumped by every start, so a reset mid-round restarts the countdown from a whole second.
    val round = remember { mutableStateOf(0) }

    // The action is rebuilt only when the best score or the save callback changes, so it compares
    // against the current best. The state holders it receives are the remembered ones and stay the
    // same objects across rebuilds.
    val check = remember(currentHighScore, onSaveHighScore) {
        TypeCheckWordAction(typeWordPool, currentHighScore, onSaveHighScore, userInput, currentWord, score, timeLeft)
    }

    // Shared by the start card and the header reset.
    fun startRound() {
        SoundHelper.playClick()
        userInput.value = ""
        currentWord.value = typeWordPool.random()
        score.value = 0
        timeLeft.value = TYPE_ROUND_SECONDS
        gameOver.value = false
        isPlaying.value = true
        round.value += 1
    }

    // Countdown: the round ends when the time runs out
    LaunchedEffect(isPlaying.value, round.value) {
        // The first decrement comes one second after the start, so the timer shows 30 for a full
        // second and reaches 0 after 30 passes. Setting isPlaying false at that point exits the
        // loop.
        while (isPlaying.value) {
            delay(1000)
            timeLeft.value -= 1
            if (timeLeft.value <= 0) {
                isPlaying.value = false
                gameOver.value = true
                SoundHelper.playFailure()
            }
        }
    }

    GameScreenFrame(
        id = "type",
        title = "FAST TYPING ⌨️",
        score = score.value,
        best = maxOf(currentHighScore, score.value),
        onBack = onBack,
        onReset = { startRound() }
    ) {
        // Between rounds only the start card shows, so the text field is not on screen.
        if (!isPlaying.value) {
            StartCard(
                id = "type",
                headline = if (gameOver.value) "TIME'S UP! ⏰" else "READY TO TYPE?",
                message = if (gameOver.value) {
                    "You typed ${score.value} words in $TYPE_ROUND_SECONDS seconds."
                } else {
                    "Type each word shown before the $TYPE_ROUND_SECONDS seconds run out."
                },
                buttonText = if (gameOver.value) "PLAY AGAIN" else "START",
                onPlay = { startRound() }
            )
        } else {
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (timeLeft.value <= 5) pastelPink else pastelYellow
                )
            ) {
                Text(
                    text = "⏱ ${timeLeft.value}s",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag("type_timer"),
                    color = if (timeLeft.value <= 5) accentPink else accentYellow,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Type this word", color = textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = currentWord.value,
                        modifier = Modifier.testTag("type_word"),
                        color = accentPurple,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(Modifier.height(20.dp))
                    OutlinedTextField(
                        value = userInput.value,
                        onValueChange = check,
                        modifier = Modifier.fillMaxWidth().testTag("type_input"),
                        singleLine = true,
                        placeholder = { Text("Start typing...") },
                        shape = RoundedCornerShape(14.dp)
                    )
                }
            }
        }
    }
}

/**
 * Takes the field's new text. A word equal to the current one, ignoring case and surrounding
 * spaces, scores 1, clears the field and draws a different word; anything else just stays in the
 * field. Nothing changes once the time is up.
 */
internal fun checkWord(
    wordPool: List<String>,
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    userInput: MutableState<String>,
    currentWord: MutableState<String>,
    score: MutableState<Int>,
    timeLeft: MutableState<Int>,
    word: String
) {
    // timeLeft at or below 0 is the only guard here; isPlaying is not read.
    if (timeLeft.value <= 0) return
    // For example, with current word "river", the text " River " matches after trimming and case
    // folding. "rive" does not match and is stored as typed.
    if (!word.trim().equals(currentWord.value, ignoreCase = true)) {
        userInput.value = word
        return
    }
    score.value += 1
    userInput.value = ""
    // The next word is drawn from the pool minus the current one. If that leaves nothing, as with
    // a one-word pool, the whole pool is used and the word may repeat.
    currentWord.value = wordPool.filter { it != currentWord.value }.ifEmpty { wordPool }.random()
    SoundHelper.playSuccess()
    // Saved as soon as it beats the best, so the last save of a round is its final score.
    if (score.value > currentHighScore) {
        onSaveHighScore(score.value)
    }
}
