/*
 * Runs a tic-tac-toe game on a nine-cell board, either against a bot that plays O or as two
 * players sharing one device, keeping board, turn, mode, bot flag and score tallies in remembered
 * Compose state. A human tap goes through handleCellClick, which writes the mark and passes the
 * turn. In bot mode a LaunchedEffect keyed on turn and board then waits, asks getBotMove for a
 * cell, places O and hands the turn back. Winner, fullness and game-over are recomputed from the
 * board on every recomposition via checkWinner, and a second effect keyed on them updates tallies,
 * plays sounds and reports a new best win count. resetGame clears the board and turn but leaves
 * the tallies, and is used by the refresh button, the mode toggle and the replay button.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay

/**
 * Draws the whole game screen; currentHighScore is only read to compare against this session's win
 * count, and onSaveHighScore receives that count once it is higher.
 */
@Composable
fun TicTacToeScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // Nine cells, row by row
    val board = remember { mutableStateOf(List(9) { Player.NONE }) }
    // X always moves first after a reset; in VS_BOT mode X is the human and O is the bot, so a
    // value of O is what wakes the bot effect.
    val currentPlayer = remember { mutableStateOf(Player.X) } // Player is X (Blue)
    val gameMode = remember { mutableStateOf(GameMode.VS_BOT) }
    // True while the bot coroutine is waiting, both to make handleCellClick ignore taps and to
    // show the thinking status.
    val isBotThinking = remember { mutableStateOf(false) }

    // Game scores
    val winsCount = remember { mutableStateOf(0) }
    // Tallies live only in remember, so resets keep them, but they start again from zero whenever
    // this composable leaves the composition.
    val lossesCount = remember { mutableStateOf(0) }
    val tiesCount = remember { mutableStateOf(0) }

    // Logic computation
    val winner = checkWinner(board.value)
    // A full board that also has a winner counts as a win, not a draw, because every later check
    // tests winner first.
    val isFull = board.value.all { it != Player.NONE }
    // Drives the click guard, both effects and the replay button, and is recomputed from the board
    // on each recomposition rather than stored.
    val isGameOver = winner != Player.NONE || isFull

    // Indices are row-major 0..8, matching the grid loop below, so row 1, column 2 is cell 5; taps
    // on occupied cells, finished games or during the bot's wait are dropped before any sound
    // plays.
    fun handleCellClick(index: Int) {
        if (board.value[index] != Player.NONE || isGameOver || isBotThinking.value) return

        SoundHelper.playClick()
        // A fresh list is built and assigned rather than edited in place, so the state holds a new
        // value and Compose recomposes.
        val newBoard = board.value.toMutableList()
        newBoard[index] = currentPlayer.value
        board.value = newBoard

        // Change player turn
        if (gameMode.value == GameMode.LOCAL_2P) {
            // The turn is passed even when this move ended the game; the bot effect checks
            // isGameOver, so no bot move follows a finished board.
            currentPlayer.value = if (currentPlayer.value == Player.X) Player.O else Player.X
        } else {
            // VS Bot: current player becomes Bot
            currentPlayer.value = Player.O
        }
    }

    // Scores are left untouched. If the bot is mid-wait, switching currentPlayer from O back to X
    // changes that effect's keys, so Compose cancels the waiting coroutine before it can place a
    // mark.
    fun resetGame() {
        SoundHelper.playClick()
        board.value = List(9) { Player.NONE }
        currentPlayer.value = Player.X
        isBotThinking.value = false
    }

    // Record game status effects
    LaunchedEffect(winner, isGameOver) {
        // The effect fires on every change of winner or isGameOver, including the return to NONE
        // and false after a reset, which matches no branch and so counts nothing.
        if (winner == Player.X) {
            winsCount.value += 1
            SoundHelper.playSuccess()
            // Compares this session's running win count, not a lifetime total. For example, with a
            // saved best of 3, the fourth win here gives 4 > 3 and saves 4.
            if (winsCount.value > currentHighScore) {
                onSaveHighScore(winsCount.value)
            }
        } else if (winner == Player.O) {
            lossesCount.value += 1
            SoundHelper.playFailure()
        } else if (isGameOver && winner == Player.NONE) {
            tiesCount.value += 1
            SoundHelper.playFailure()
        }
    }

    // Bot turn logic
    LaunchedEffect(currentPlayer.value, board.value, gameMode.value, isGameOver) {
        // The effect restarts whenever turn, board, mode or game-over changes, and only this
        // combination lets the bot move, so human turns, finished games and Pass & Play all skip
        // it.
        if (!isGameOver && gameMode.value == GameMode.VS_BOT && currentPlayer.value == Player.O) {
            isBotThinking.value = true
            // This is the only suspension point. A reset or mode switch during these 600 ms
            // changes the keys and cancels the coroutine here, while the steps after it run
            // through without suspending.
            delay(600) // tiny realistic thinking delay
            
            // Checking direct winning or blocking move
            val botMove = getBotMove(board.value)
            // getBotMove returns -1 only when no cell is empty, which cannot happen here because
            // isGameOver is false, so the board is not full.
            if (botMove != -1) {
                val newList = board.value.toMutableList()
                newList[botMove] = Player.O
                board.value = newList
                SoundHelper.playTick()
            }
            // The turn is handed back even when the bot's move won; the next recomposition then
            // sees isGameOver and the effect stops acting.
            currentPlayer.value = Player.X
            isBotThinking.value = false
        }
    }

    // Root container, padded for the status and navigation bars and tagged so UI tests can find
    // the screen.
    Box(modifier = Modifier.fillMaxSize().background(pastelBackground)
        .statusBarsPadding().navigationBarsPadding()
        .testTag("tic_tac_toe_root")) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // App bar
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Leaves the screen through onBack without touching the board or scores.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .testTag("ttt_back_button")
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(classicWhite)
                        .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(12.dp))
                ) {
                    Icon(
                        imageVector = Icons.Default.Home,
                        contentDescription = "Go Home",
                        tint = Color(0xFF5A6478)
                    )
                }

                Text(
                    text = "TIC TAC TOE",
                    color = textNavy,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )

                // Restarts only the current board; the win, loss and tie tallies stay.
                IconButton(
                    onClick = {
                        // Reset
                        resetGame()
                    },
                    modifier = Modifier
                        .testTag("ttt_reset_button")
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(classicWhite)
                        .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(12.dp))
                ) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Restart Board",
                        tint = Color(0xFF5A6478)
                    )
                }
            }

            // Game Mode toggles
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                Row(
                    modifier = Modifier.padding(4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each pair maps a mode to its label; the selected one gets the blue
                    // background and text.
                    listOf(
                        GameMode.VS_BOT to "VS Robby Bot 🤖",
                        GameMode.LOCAL_2P to "Pass & Play 📱"
                    ).forEach { (mode, label) ->
                        val isSelected = gameMode.value == mode
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (isSelected) pastelBlue else Color.Transparent)
                                .clickable {
                                    SoundHelper.playClick()
                                    // Choosing a mode, even the one already selected, clears the
                                    // board, so a game is never carried over from one mode into
                                    // the other.
                                    gameMode.value = mode
                                    // Reset board on switch
                                    resetGame()
                                }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = label,
                                color = if (isSelected) accentBlue else textMuted,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // Scorecard
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFF1F5F9))
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The tie tile gets a fixed light grey instead of a shared palette colour.
                    ScoreItemLight("Wins", winsCount.value, accentBlue, pastelBlue)
                    ScoreItemLight("Losses", lossesCount.value, accentPink, pastelPink)
                    ScoreItemLight("Ties", tiesCount.value, textMuted, Color(0xFFF1F5F9))
                }
            }

            // Status text
            Spacer(Modifier.weight(0.1f))

            // Declared without initialisers; every branch of the chain below assigns all three,
            // which Kotlin's definite-assignment check requires. Priority runs X win, O win, draw,
            // bot waiting, then whose turn it is.
            val statusText: String
            val statusBg: Color
            val statusColor: Color

            if (winner == Player.X) {
                statusText = if (gameMode.value == GameMode.VS_BOT) "YOU WIN! 🎉" else "Player X Wins! 🏆"
                statusBg = pastelGreen
                statusColor = accentGreen
            } else if (winner == Player.O) {
                statusText = if (gameMode.value == GameMode.VS_BOT) "ROBBY BOT WINS 🤖" else "Player O Wins! 🏆"
                statusBg = pastelPink
                statusColor = accentPink
            } else if (isFull && winner == Player.NONE) {
                statusText = "It's a Draw! 🤝"
                statusBg = pastelYellow
                statusColor = accentYellow
            } else if (isBotThinking.value) {
                statusText = "Robby is calculating... 🤔"
                statusBg = pastelPurple
                statusColor = accentPurple
            } else {
                if (currentPlayer.value == Player.X) {
                    statusText = if (gameMode.value == GameMode.VS_BOT) "Your Turn (X)" else "Player X's Turn"
                    statusBg = pastelBlue
                    statusColor = accentBlue
                } else {
                    // Reached in Pass & Play on O's turn, or in bot mode while currentPlayer is O
                    // but the bot flag is not yet raised.
                    statusText = "Player O's Turn"
                    statusBg = pastelPink
                    statusColor = accentPink
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // Animates the card's size as the status text changes length between states.
                Card(
                    modifier = Modifier.animateContentSize(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = statusBg)
                ) {
                    Text(
                        text = statusText,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                        color = statusColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // BOARD AREA
            Card(
                modifier = Modifier
                    .size(300.dp)
                    .padding(4.dp),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                // Three weighted rows share the card's inner height equally, with 10 dp gaps, so
                // cells stay square inside the 300 dp card.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    for (row in 0 until 3) {
                        Row(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            for (col in 0 until 3) {
                                // Row-major index, so row 2, column 1 gives 7, the same numbering
                                // checkWinner and getBotMove use.
                                val cellIndex = row * 3 + col
                                val playerMark = board.value[cellIndex]

                                val markColor = when (playerMark) {
                                    Player.X -> accentBlue
                                    Player.O -> accentPink
                                    else -> Color.Transparent
                                }

                                val bgColor = when (playerMark) {
                                    Player.X -> pastelBlue
                                    Player.O -> pastelPink
                                    else -> Color(0xFFF8FAFC)
                                }

                                // Every cell stays clickable; whether a tap counts is decided only
                                // by the guard in handleCellClick.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .clip(RoundedCornerShape(18.dp))
                                        .background(bgColor)
                                        .border(
                                            width = if (playerMark != Player.NONE) 2.dp else 1.dp,
                                            color = if (playerMark != Player.NONE) markColor else Color(0xFFE2E8F0),
                                            shape = RoundedCornerShape(18.dp)
                                        )
                                        .clickable {
                                            handleCellClick(cellIndex)
                                        }
                                        .testTag("ttt_cell_$cellIndex"),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Keyed on the cell's mark, so a mark pops in with a spring
                                    // fade and scale when the cell changes, and fades out when a
                                    // reset empties it.
                                    AnimatedContent(
                                        targetState = playerMark,
                                        transitionSpec = {
                                            (fadeIn(spring()) + scaleIn()) togetherWith fadeOut()
                                        },
                                        label = "MarkPop animate"
                                    ) { current ->
                                        Text(
                                            text = when (current) {
                                                Player.X -> "✕"
                                                Player.O -> "◯"
                                                Player.NONE -> ""
                                            },
                                            color = markColor,
                                            fontSize = 32.sp,
                                            fontWeight = FontWeight.Black
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Together with the 0.1 weight spacer above the status, this splits leftover height
            // 1:2 above the status and below the board.
            Spacer(Modifier.weight(0.2f))

            // Reset button
            AnimatedVisibility(
                visible = isGameOver,
                enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
                exit = fadeOut()
            ) {
                // Shown only while isGameOver is true, sliding up from below; it does the same
                // reset as the top refresh button.
                Button(
                    onClick = {
                        resetGame()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentPurple)
                ) {
                    Text("REPLAY MATCH", color = Color.White, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                }
            }
        }
    }
}

/**
 * One score tile; the background colour is drawn at half alpha so the coloured number stands out
 * against it.
 */
@Composable
fun ScoreItemLight(title: String, score: Int, color: Color, bg: Color) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg.copy(alpha = 0.5f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text("$score", color = color, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
    }
}

// Tic Tac Toe logic algorithms
fun checkWinner(board: List<Player>): Player {
    // The eight winning lines as triples of row-major indices; the board must have at least nine
    // entries or indexing fails.
    val combos = listOf(
        // Rows
        listOf(0, 1, 2), listOf(3, 4, 5), listOf(6, 7, 8),
        // Cols
        listOf(0, 3, 6), listOf(1, 4, 7), listOf(2, 5, 8),
        // Diagonals
        listOf(0, 4, 8), listOf(2, 4, 6)
    )

    for (combo in combos) {
        // The first cell must be a mark, or three empty cells would count as a line. Lines are
        // tried in list order, so the first match wins.
        if (board[combo[0]] != Player.NONE && board[combo[0]] == board[combo[1]] && board[combo[0]] == board[combo[2]]) {
            return board[combo[0]]
        }
    }
    return Player.NONE
}

/**
 * Picks O's move by fixed priority: win now, else block X, else centre, else a random free corner,
 * else a random free edge. With O on 0 and 1 and X on 3 and 4, step one returns 2 before the block
 * at 5 is ever considered.
 */
fun getBotMove(board: List<Player>): Int {
    // 1. Can bot win next?
    for (i in 0 until 9) {
        if (board[i] == Player.NONE) {
            val testBoard = board.toMutableList()
            testBoard[i] = Player.O
            if (checkWinner(testBoard) == Player.O) return i
        }
    }

    // 2. Must bot block player?
    for (i in 0 until 9) {
        // Each empty cell is tried as X. For example, with X on 0 and 4 and O on 1, only cell 8
        // completes X's diagonal 0, 4, 8, so 8 is returned.
        if (board[i] == Player.NONE) {
            val testBoard = board.toMutableList()
            testBoard[i] = Player.X
            if (checkWinner(testBoard) == Player.X) return i
        }
    }

    // 3. Take center
    if (board[4] == Player.NONE) return 4

    // 4. Take corners
    val corners = listOf(0, 2, 6, 8).filter { board[it] == Player.NONE }
    // random() uses Kotlin's default Random, so when several corners are free the choice varies
    // from run to run.
    if (corners.isNotEmpty()) return corners.random()

    // 5. Take edges
    val edges = listOf(1, 3, 5, 7).filter { board[it] == Player.NONE }
    if (edges.isNotEmpty()) return edges.random()

    // Returned only when none of the nine cells is empty, since the centre, corner and edge lists
    // together cover them all.
    return -1
}
