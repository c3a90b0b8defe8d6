/*
 * Plays rock paper scissors one move at a time against a bot that picks uniformly at random, and
 * keeps a running tally. Tapping a move button calls play, which draws the bot's move and asks
 * rpsOutcome for the result. It then stores both picks and the result, bumps one of three counters
 * and may save a new best; the arena reads the picks and result to draw itself. rpsOutcome settles
 * each round through rpsBeats, which maps each move to the one it beats. Reset clears only the
 * current picks and result, so the counters and the score stay.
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

/**
 * label and emoji appear on the buttons and pick views; the entry name, lower-cased, builds button
 * test tags such as rps_rock.
 */
enum class RpsMove(val label: String, val emoji: String) {
    ROCK("Rock", "✊"),
    PAPER("Paper", "✋"),
    SCISSORS("Scissors", "✌️")
}

/**
 * Always from the player's side: WIN means the player beat the bot.
 */
enum class RpsResult { WIN, LOSS, DRAW }

/**
 * Rock paper scissors against a bot that picks at random. Wins, losses and draws are counted for
 * as long as the screen stays composed; the win count is the score.
 */
@Composable
fun RpsScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // null before the first move and after each reset; the arena then shows placeholders.
    val playerPick = remember { mutableStateOf<RpsMove?>(null) }
    val botPick = remember { mutableStateOf<RpsMove?>(null) }
    val result = remember { mutableStateOf<RpsResult?>(null) }

    // The counters live in remember, so they reset only when the screen leaves the composition.
    val winsCount = remember { mutableStateOf(0) }
    val lossesCount = remember { mutableStateOf(0) }
    val drawsCount = remember { mutableStateOf(0) }

    fun play(move: RpsMove) {
        SoundHelper.playClick()
        // Each move is equally likely, so every outcome has a 1/3 chance whatever the player
        // picks.
        val bot = RpsMove.entries.random()
        val outcome = rpsOutcome(move, bot)
        // All three are written in one click handler, so the next recomposition shows the picks
        // and result together.
        playerPick.value = move
        botPick.value = bot
        result.value = outcome
        when (outcome) {
            RpsResult.WIN -> {
                winsCount.value += 1
                SoundHelper.playSuccess()
                // As in tic-tac-toe, every further win saves again while the count beats the
                // best passed in.
                if (winsCount.value > currentHighScore) {
                    onSaveHighScore(winsCount.value)
                }
            }
            RpsResult.LOSS -> {
                lossesCount.value += 1
                SoundHelper.playFailure()
            }
            RpsResult.DRAW -> {
                drawsCount.value += 1
                SoundHelper.playTick()
            }
        }
    }

    // A reset clears the picks for a fresh round; the session's counts stay.
    fun resetRound() {
        // Only the round's display is cleared, so the win count and therefore the score stay as
        // they are.
        SoundHelper.playClick()
        playerPick.value = null
        botPick.value = null
        result.value = null
    }

    // Best shows the higher of the win count and the stored best, so a new record appears at once.
    GameScreenFrame(
        id = "rps",
        title = "RPS ✊✋✌️",
        score = winsCount.value,
        best = maxOf(currentHighScore, winsCount.value),
        onBack = onBack,
        onReset = { resetRound() }
    ) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = classicWhite),
            border = BorderStroke(1.dp, Color(0xFFF1F5F9))
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ScoreItemLight("Wins", winsCount.value, accentGreen, pastelGreen)
                ScoreItemLight("Losses", lossesCount.value, accentPink, pastelPink)
                ScoreItemLight("Draws", drawsCount.value, textMuted, Color(0xFFF1F5F9))
            }
        }

        // The arena: both picks side by side and the outcome below them
        Card(
            modifier = Modifier.fillMaxWidth().weight(1f),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = classicWhite),
            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RpsPickView("You", playerPick.value, accentBlue, "rps_player_pick")
                    Text("VS", color = textMuted, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    RpsPickView("Bot 🤖", botPick.value, accentPink, "rps_bot_pick")
                }
                Spacer(Modifier.height(20.dp))
                // Destructures the Triple into text, background and text colour; the null case
                // covers the time before any move and after a reset.
                val (statusText, statusBg, statusColor) = when (result.value) {
                    RpsResult.WIN -> Triple("YOU WIN! 🎉", pastelGreen, accentGreen)
                    RpsResult.LOSS -> Triple("BOT WINS 🤖", pastelPink, accentPink)
                    RpsResult.DRAW -> Triple("It's a Draw! 🤝", pastelYellow, accentYellow)
                    null -> Triple("Pick your move!", pastelBlue, accentBlue)
                }
                Card(
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = statusBg)
                ) {
                    Text(
                        text = statusText,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp).testTag("rps_result"),
                        color = statusColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The buttons follow enum order, reading Rock, Paper, Scissors from left to right.
            RpsMove.entries.forEach { move ->
                Button(
                    onClick = { play(move) },
                    modifier = Modifier.weight(1f).height(72.dp).testTag("rps_${move.name.lowercase()}"),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = classicWhite),
                    border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(move.emoji, fontSize = 24.sp)
                        Text(move.label, color = textNavy, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Shows one side's pick; a null pick shows a question mark and a dash.
 */
@Composable
private fun RpsPickView(who: String, pick: RpsMove?, color: Color, tag: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(who, color = textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(pick?.emoji ?: "❔", fontSize = 48.sp)
        // The test tag sits on the label, so tests read the move's name rather than its emoji.
        Text(
            text = pick?.label ?: "-",
            modifier = Modifier.testTag(tag),
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black
        )
    }
}

/** The result for the player: each move beats the next one round the cycle rock, scissors, paper. */
fun rpsOutcome(player: RpsMove, bot: RpsMove): RpsResult = when {
    // Equal moves are settled first, so rpsBeats is consulted only for two different moves, where
    // exactly one beats the other.
    player == bot -> RpsResult.DRAW
    // Otherwise the bot wins: ROCK against PAPER gives rpsBeats(ROCK) = SCISSORS, not PAPER, so
    // the result is LOSS.
    rpsBeats(player) == bot -> RpsResult.WIN
    else -> RpsResult.LOSS
}

/**
 * The when covers the enum with no else branch, so adding a move without a rule here fails to
 * compile.
 */
private fun rpsBeats(move: RpsMove): RpsMove = when (move) {
    RpsMove.ROCK -> RpsMove.SCISSORS
    RpsMove.SCISSORS -> RpsMove.PAPER
    RpsMove.PAPER -> RpsMove.ROCK
}
