/*
 * Runs a timed arithmetic quiz. generateMathRushProblem builds each problem with four shuffled
 * choices, and the composable holds the round in separate states. pick handles taps. A countdown
 * effect keyed on isPlaying and round ends the round and saves a better score, and a second effect
 * keyed on revealing shows a missed answer for MATH_RUSH_REVEAL_MS before drawing the next
 * problem. startRound resets every state and bumps round, which restarts the countdown even when a
 * round is already running.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlin.random.Random

/** A problem as shown ("7 × 8"), its answer and the four choices, one of them right. */
data class MathRushProblem(val text: String, val answer: Int, val options: List<Int>)

/**
 * Round length; the countdown removes one per whole second.
 */
private const val MATH_RUSH_ROUND_SECONDS = 30
/**
 * How long a missed problem's right answer stays visible, in milliseconds.
 */
private const val MATH_RUSH_REVEAL_MS = 800L

/**
 * Solve as many sums as possible in thirty seconds by picking one of four answers. A wrong pick
 * shows the right answer briefly before the next problem.
 */
@Composable
fun MathRushScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // Filled at first composition, so a problem exists before the first start; startRound draws a
    // fresh one.
    val problem = remember { mutableStateOf(generateMathRushProblem()) }
    val score = remember { mutableStateOf(0) }
    val timeLeft = remember { mutableStateOf(MATH_RUSH_ROUND_SECONDS) }
    // While true the right answer of a missed problem is on show and picks are ignored.
    val revealing = remember { mutableStateOf(false) }
    // isPlaying switches between the start card and the quiz, and gameOver only picks the card's
    // wording.
    val isPlaying = remember { mutableStateOf(false) }
    val gameOver = remember { mutableStateOf(false) }
    // Bumped by every start, so a reset mid-round restarts the countdown from a whole second.
    val round = remember { mutableStateOf(0) }

    // Resets every state; bumping round changes a key of the countdown effect.
    fun startRound() {
        SoundHelper.playClick()
        problem.value = generateMathRushProblem()
        score.value = 0
        timeLeft.value = MATH_RUSH_ROUND_SECONDS
        revealing.value = false
        gameOver.value = false
        isPlaying.value = true
        round.value += 1
    }

    fun pick(choice: Int) {
        // Taps before the start, after time is up, or while a missed answer is showing are
        // ignored.
        if (!isPlaying.value || revealing.value) return
        // A right pick scores one and brings the next problem at once.
        if (choice == problem.value.answer) {
            score.value += 1
            SoundHelper.playTick()
            problem.value = generateMathRushProblem()
        } else {
            // A wrong pick costs only time: the score stays and the reveal effect supplies the
            // next problem after the pause.
            SoundHelper.playFailure()
            revealing.value = true
        }
    }

    // Countdown: the round ends when the time runs out
    LaunchedEffect(isPlaying.value, round.value) {
        // A start or a reset restarts this effect, so the timer counts whole seconds from the
        // latest start and cannot run twice.
        while (isPlaying.value) {
            delay(1000)
            timeLeft.value -= 1
            // At zero the round ends; the best score is saved only here, once per round, and only
            // if it beats the stored best.
            if (timeLeft.value <= 0) {
                isPlaying.value = false
                gameOver.value = true
                SoundHelper.playSuccess()
                if (score.value > currentHighScore) {
                    onSaveHighScore(score.value)
                }
            }
        }
    }

    // A missed problem's answer stays on show briefly, then the next problem comes
    LaunchedEffect(revealing.value) {
        // When revealing turns false, including through startRound, the effect restarts and does
        // nothing, so a pending reveal is dropped.
        if (revealing.value) {
            delay(MATH_RUSH_REVEAL_MS)
            revealing.value = false
            // The new problem is drawn only after the pause, so the missed problem stays on screen
            // together with its answer.
            problem.value = generateMathRushProblem()
        }
    }

    GameScreenFrame(
        id = "math_rush",
        title = "QUICK MATH ➗",
        score = score.value,
        best = maxOf(currentHighScore, score.value),
        onBack = onBack,
        onReset = { startRound() }
    ) {
        // Before the first start and after time is up, the card replaces the quiz.
        if (!isPlaying.value) {
            StartCard(
                id = "math_rush",
                headline = if (gameOver.value) "TIME'S UP! ⏰" else "QUICK MATH",
                message = if (gameOver.value) {
                    "You solved ${score.value} problems in $MATH_RUSH_ROUND_SECONDS seconds."
                } else {
                    "Pick the right answer to as many problems as you can in $MATH_RUSH_ROUND_SECONDS seconds."
                },
                buttonText = if (gameOver.value) "PLAY AGAIN" else "START",
                onPlay = { startRound() }
            )
        } else {
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = if (timeLeft.value <= 5) pastelPink else pastelYellow)
            ) {
                Text(
                    text = "⏱ ${timeLeft.value}s",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag("math_rush_timer"),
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
                    Text(
                        text = "${problem.value.text} = ?",
                        modifier = Modifier.testTag("math_rush_problem"),
                        color = textNavy,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(Modifier.height(8.dp))
                    // A single space keeps the line's height, so the choices below do not jump
                    // when the feedback appears.
                    Text(
                        text = if (revealing.value) "✗ The answer is ${problem.value.answer}" else " ",
                        modifier = Modifier.testTag("math_rush_feedback"),
                        color = accentPink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // chunked(2) lays the four choices out as two rows of two.
            problem.value.options.chunked(2).forEachIndexed { row, pair ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    pair.forEachIndexed { col, option ->
                        val isRight = revealing.value && option == problem.value.answer
                        Button(
                            onClick = { pick(option) },
                            modifier = Modifier.weight(1f).height(64.dp).testTag("math_rush_option_${row * 2 + col}"),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = if (isRight) pastelGreen else classicWhite),
                            border = BorderStroke(1.dp, if (isRight) accentGreen else Color(0xFFE2E8F0))
                        ) {
                            Text("$option", color = if (isRight) accentGreen else textNavy, fontSize = 22.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A random problem: a sum of two numbers from 1 to 50, a difference that is never negative, or
 * a product of two numbers from 2 to 12. The three wrong choices are distinct, within 10 of the
 * answer and never negative.
 */
fun generateMathRushProblem(random: Random = Random): MathRushProblem {
    val text: String
    val answer: Int
    // Each of the three kinds is equally likely; the upper bound of nextInt is exclusive, so 51
    // allows up to 50.
    when (random.nextInt(3)) {
        0 -> {
            val a = random.nextInt(1, 51)
            val b = random.nextInt(1, 51)
            text = "$a + $b"
            answer = a + b
        }
        1 -> {
            val a = random.nextInt(1, 51)
            // b is at most a, so the difference ranges from 0 to 49.
            val b = random.nextInt(1, a + 1)
            text = "$a - $b"
            answer = a - b
        }
        else -> {
            // Factors from 2 to 12 give products from 4 to 144.
            val a = random.nextInt(2, 13)
            val b = random.nextInt(2, 13)
            text = "$a × $b"
            answer = a * b
        }
    }
    // Starting the set with the answer absorbs duplicates, including any candidate equal to the
    // answer.
    val options = mutableSetOf(answer)
    while (options.size < 4) {
        // Candidates lie within 10 of the answer and negatives are skipped; even an answer of 0
        // leaves ten valid wrong values (1 to 10), so the loop always finishes.
        val wrong = answer + random.nextInt(-10, 11)
        if (wrong >= 0) options.add(wrong)
    }
    // Shuffling with the same random source lets the answer land in any of the four slots.
    return MathRushProblem(text, answer, options.shuffled(random))
}
