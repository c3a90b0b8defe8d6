/*
 * Runs a two-player Ludo game on a 9x9 grid, where each side has two tokens that travel a shared
 * 28-square loop into a hub finish. All game state lives in remembered MutableState holders, and
 * local functions read and write it through delegated vars, so every write recomposes the board,
 * the status card and the dice. Control starts at the Roll button and passes to rollDice, whose
 * coroutine settles the dice value and then either passes the turn or waits for a token tap.
 * handleTokenClick turns that tap into a move and any captures, then checks for a win or switches
 * the turn. The Reset button cancels the running roll before handing the same holders to a reset
 * action.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onSaveHighScore is called once per win with the computed score, and onBack is wired straight to
 * the top bar's Back button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LudoScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // The roll animation runs in this scope, which is tied to the composable's lifetime, so
    // leaving the screen cancels an unfinished roll.
    val coroutineScope = rememberCoroutineScope()

    // Pieces state
    val blueTokensHolder = remember { mutableStateOf(listOf(
        LudoToken(1, 0, true),
        LudoToken(2, 0, true)
    )) }
    // Each holder is kept as a named val beside its delegated var so the MutableState object
    // itself can be handed to the reset action, while the var is what the game code reads and
    // writes.
    var blueTokens by blueTokensHolder
    // Both colours use ids 1 and 2, so an id identifies a token only within its own colour list,
    // which is why every lookup also goes by isBlue.
    val redTokensHolder = remember { mutableStateOf(listOf(
        LudoToken(1, 0, false),
        LudoToken(2, 0, false)
    )) }
    var redTokens by redTokensHolder

    // Dice and turn tracking
    val diceValHolder = remember { mutableStateOf(1) }
    // Only ever holds 1 to 6, because Random.nextInt(1, 7) excludes its upper bound and a reset
    // restores 1.
    var diceVal by diceValHolder
    val isRollingHolder = remember { mutableStateOf(false) }
    var isRolling by isRollingHolder
    val hasRolledHolder = remember { mutableStateOf(false) } // Token must be picked after dice
    var hasRolled by hasRolledHolder
    // Blue always moves first; only switchTurn flips this, and a win leaves it on the winner.
    val isBlueTurnHolder = remember { mutableStateOf(true) }
    var isBlueTurn by isBlueTurnHolder
    // Becomes non-null once a side wins; rollDice, handleTokenClick and the Roll button's enabled
    // flag all check it, so a win freezes the board until reset.
    val winnerMessageHolder = remember { mutableStateOf<String?>(null) }
    var winnerMessage by winnerMessageHolder
    val actionTipHolder = remember { mutableStateOf("Roll the dice to start!") }
    var actionTip by actionTipHolder
    // Counts the rolls of both players together, including rolls that forced a skip, and the win
    // score is derived from it.
    val totalRollsHolder = remember { mutableStateOf(0) }
    var totalRolls by totalRollsHolder
    // The running roll, cancelled on reset so it cannot roll or pass the turn in the new game.
    var rollJob by remember { mutableStateOf<Job?>(null) }

    // 28-square outer track shared by both players
    val trackCoordinates = listOf(
        Pair(8, 3), Pair(7, 3), Pair(6, 3),
        Pair(5, 3), Pair(5, 2), Pair(5, 1), Pair(5, 0),
        Pair(4, 0), Pair(3, 0), Pair(3, 1), Pair(3, 2), Pair(3, 3),
        Pair(2, 3), Pair(1, 3), Pair(0, 3),
        Pair(0, 4), Pair(0, 5), Pair(1, 5), Pair(2, 5), Pair(3, 5),
        Pair(3, 6), Pair(3, 7), Pair(3, 8),
        Pair(4, 8), Pair(5, 8), Pair(5, 7), Pair(5, 6), Pair(5, 5)
    )

    // Maps a token to its (row, col) grid cell. Position 0 is the yard, with a fixed cell per
    // colour and id so the two waiting tokens never share a cell; positions 1 to 28 are track
    // squares and 29 is the finish.
    fun getLudoPositionCoords(position: Int, isBlue: Boolean, id: Int): Pair<Int, Int> {
        if (position == 0) {
            return if (isBlue) {
                if (id == 1) Pair(7, 1) else Pair(7, 2)
            } else {
                if (id == 1) Pair(1, 6) else Pair(1, 7)
            }
        }
        // Positions never exceed 29 because moves must land exactly, and every finished token of
        // either colour is placed on the same hub cell.
        if (position >= 29) {
            return Pair(4, 4) // Hub finish box
        }

        // Red starts 14 squares further along the shared track
        val index = if (isBlue) {
            // Blue position 1 is index 0, (8,3), the shaded blue entry cell, and blue position 28
            // is index 27, (5,5).
            position - 1
        } else {
            (position + 13) % 28
        }
        // Worked example: red position 1 gives index 14, (0,3), and red position 15 wraps to index
        // 0, (8,3). Blue position 15 is also index 14, which is how the two colours meet on shared
        // squares.
        return trackCoordinates[index]
    }

    // Switch turn logic
    fun switchTurn() {
        isBlueTurn = !isBlueTurn
        // Clearing hasRolled re-enables the Roll button and leaves every token cell without a
        // click handler until the next player rolls.
        hasRolled = false
        actionTip = if (isBlueTurn) "Blue's turn: Roll Dice!" else "Red's turn: Roll Dice!"
    }

    // Roll dice logic
    fun rollDice() {
        // The Roll button's enabled flag uses the same condition; repeating it here means a second
        // tap that arrives before recomposition disables the button cannot launch a second roll.
        if (!isRolling && !hasRolled && winnerMessage == null) {
            // Set before the coroutine starts, so this guard and all token taps stay blocked for
            // the whole animation.
            isRolling = true
            SoundHelper.playClick()

            // launch returns at once, so rollDice returns while the dice is still spinning, and
            // every later state change happens inside this coroutine.
            rollJob = coroutineScope.launch {
                // Roll visual turns
                repeat(8) {
                    // Eight faces drawn 80 ms apart give about 640 ms of animation; the last face
                    // drawn is the real roll, with no separate final draw.
                    diceVal = Random.nextInt(1, 7)
                    delay(80)
                }

                // Set value
                isRolling = false
                // hasRolled is set before the move check, so the Roll button also stays disabled
                // during a forced skip's pause.
                hasRolled = true
                totalRolls += 1

                // Verify if turn forced skip
                val currentTokens = if (isBlueTurn) blueTokens else redTokens
                // The same rules as handleTokenClick apply: a yard token needs exactly 6, and a
                // track token needs position plus dice to be at most 29, so a finished token at 29
                // never counts. Example: with tokens at 0 and 27 and a roll of 3, the yard token
                // can't leave and 27 + 3 = 30, so the turn passes.
                val canMoveAny = currentTokens.any { t ->
                    (t.position > 0 && t.position + diceVal <= 29) ||
                        (t.position == 0 && diceVal == 6) // Exit start lock
                }

                if (!canMoveAny) {
                    actionTip = "No moves available! Switching turn..."
                    // The pause keeps the skip message visible; a token tap during it returns
                    // early, because no token can move with this dice value.
                    delay(1200)
                    switchTurn()
                } else {
                    val prefix = if (isBlueTurn) "Blue: Tap a token to move " else "Red: Tap a token to move "
                    // A roll that allows a move leaves the turn open until a valid token is
                    // tapped, with no timeout.
                    actionTip = "$prefix$diceVal spaces!"
                }
            }
        }
    }

    // Capture or Move Token Logic
    fun handleTokenClick(token: LudoToken) {
        // Taps count only after a roll has finished and before the move is made; the grid already
        // withholds handlers from the other colour, and the colour check below repeats that rule.
        if (!hasRolled || isRolling || winnerMessage != null) return

        // Check if the token belongs to current player
        if (token.isBlue != isBlueTurn) return

        val currentPos = token.position
        var targetPos = currentPos

        // A yard token leaves only on a 6 and always lands on position 1, not position 6; any
        // other roll makes the tap a no-op and keeps the turn.
        if (currentPos == 0) {
            if (diceVal == 6) {
                targetPos = 1 // Step out
            } else {
                return
            }
        } else {
            // Landing must be exact: from 25, a roll of 4 reaches the finish at 29, while a roll
            // of 5 would give 30 and the tap is ignored.
            if (currentPos + diceVal <= 29) {
                targetPos = currentPos + diceVal
            } else {
                return // Out of bounds
            }
        }

        // Execute the valid step move
        SoundHelper.playTick()

        // Apply movements
        if (token.isBlue) {
            // The list is replaced rather than mutated, so the holder sees a new value and
            // recomposes; the token is matched by id within its own colour list only.
            blueTokens = blueTokens.map { t ->
                if (t.id == token.id) t.copy(position = targetPos) else t
            }
        } else {
            redTokens = redTokens.map { t ->
                if (t.id == token.id) t.copy(position = targetPos) else t
            }
        }

        // Check for capturing opponents on the open coordinate track
        if (targetPos in 1..28) {
            // Captures are decided by grid cell, not by position number, because the two colours
            // number the shared track differently. A landing on 29 skips this block, so the hub
            // never captures.
            val myTargetCoords = getLudoPositionCoords(targetPos, token.isBlue, token.id)

            if (token.isBlue) {
                // Every opposing token on the target cell goes back to its yard, each with its own
                // failure sound, while the 1..28 test leaves out yard and finished tokens. Tokens
                // of the mover's own colour may share a square freely.
                redTokens = redTokens.map { rT ->
                    val rTCoords = getLudoPositionCoords(rT.position, isBlue = false, id = rT.id)
                    if (rT.position in 1..28 && myTargetCoords == rTCoords) {
                        SoundHelper.playFailure() // Notify capture knocked red off
                        rT.copy(position = 0) // Sent back to home yard!
                    } else {
                        rT
                    }
                }
            } else {
                blueTokens = blueTokens.map { bT ->
                    val bTCoords = getLudoPositionCoords(bT.position, isBlue = true, id = bT.id)
                    if (bT.position in 1..28 && myTargetCoords == bTCoords) {
                        SoundHelper.playFailure() // Notify capture knocked blue off
                        bT.copy(position = 0) // Sent back to blue yard!
                    } else {
                        bT
                    }
                }
            }
        }

        // Check for winner
        val checkTokensList = if (isBlueTurn) blueTokens else redTokens
        val teamName = if (isBlueTurn) "BLUE" else "RED"

        // isBlueTurn still names the mover here because switchTurn has not run yet; a side wins
        // once both of its tokens sit on 29.
        if (checkTokensList.all { it.position == 29 }) {
            winnerMessage = "🏆 $teamName IS THE CHAMP!"
            SoundHelper.playSuccess()
            // Fewer rolls score higher: 40 rolls by both players together give 60, and 90 or more
            // rolls hit the floor of 10.
            val computedHighScore = maxOf(10, 100 - totalRolls)
            // The score is sent without being compared to currentHighScore here.
            onSaveHighScore(computedHighScore)
        } else {
            // A move never grants an extra turn, not even after a 6.
            switchTurn()
        }
    }

    // remember keeps one reset action across recompositions, and it holds the MutableState objects
    // themselves, so its writes land in the same state this composable reads.
    val resetAction = remember {
        LudoScreenResetAction(
            blueTokensHolder, redTokensHolder, diceValHolder, isRollingHolder, hasRolledHolder,
            isBlueTurnHolder, winnerMessageHolder, totalRollsHolder, actionTipHolder
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ludo Master", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("← Back", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    }
                },
                actions = {
                    IconButton(onClick = { rollJob?.cancel(); resetAction() }) {
                        Text("Reset", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pastelBackground)
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Info Top Panel
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isBlueTurn) accentBlue else Color(0xFFEF4444)
                )
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A winner's message replaces the turn line, and because the turn is not
                    // switched after a win, the card keeps the winner's colour.
                    val statusText = winnerMessage ?: if (isBlueTurn) "BLUE PLAYER'S TURN ⚪" else "RED PLAYER'S TURN ⚫"
                    Text(
                        text = statusText,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        text = actionTip,
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // 9x9 board grid
            Box(
                modifier = Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFE2E8F0))
                    .border(3.dp, textMuted, RoundedCornerShape(18.dp))
                    .padding(6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Nine equally weighted rows of nine equally weighted cells fill the square box,
                // so each (row, col) index matches a coordinate from getLudoPositionCoords.
                Column(modifier = Modifier.fillMaxSize()) {
                    for (row in 0..8) {
                        Row(modifier = Modifier.weight(1f)) {
                            for (col in 0..8) {
                                // Style cells: Yard quadrants, center finish, paths
                                val blueYard = row in 6..8 && col in 0..2
                                val redYard = row in 0..2 && col in 6..8

                                val isFinishCenter = row == 4 && col == 4
                                val isBlueHomeLane = row == 4 && col in 1..3
                                val isRedHomeLane = row == 4 && col in 5..7

                                // Earlier branches win in this order: yards, then the hub, then
                                // the home lanes, then the two coloured entry cells. The lane
                                // cells are only painted, since no token position maps to them.
                                val cellBg = when {
                                    blueYard -> Color(0xFFE0F2FE) // Blue Yard Quadrant
                                    redYard -> Color(0xFFFEE2E2) // Red Yard Quadrant
                                    isFinishCenter -> Color(0xFFFBBF24) // Core home circle
                                    isBlueHomeLane -> Color(0xFF93C5FD).copy(alpha = 0.7f) // Blue Home Stretch
                                    isRedHomeLane -> Color(0xFFFCA5A5).copy(alpha = 0.7f) // Red Home Stretch
                                    (row == 8 && col == 3) -> accentBlue // Blue Start entry block (Position 1)
                                    (row == 0 && col == 5) -> Color(0xFFEF4444) // Red marker square
                                    else -> Color.White
                                }

                                // Find active token inside the cell coordinates
                                val matchingBlue = blueTokens.map { getLudoPositionCoords(it.position, true, it.id) }
                                    .indexOf(Pair(row, col))
                                // indexOf gives the first token in this cell, or -1, so when both
                                // tokens of a colour share a square, as at the hub, the id 1 token
                                // is the one drawn and tapped.
                                val matchingRed = redTokens.map { getLudoPositionCoords(it.position, false, it.id) }
                                    .indexOf(Pair(row, col))

                                // Only the current player's tokens are clickable after rolling
                                val clickHandler: (() -> Unit)? = when {
                                    // Only the current player's cells get a handler, and only
                                    // after rolling; every other cell gets no clickable modifier
                                    // at all.
                                    matchingBlue != -1 && isBlueTurn && hasRolled -> {
                                        { handleTokenClick(blueTokens[matchingBlue]) }
                                    }
                                    matchingRed != -1 && !isBlueTurn && hasRolled -> {
                                        { handleTokenClick(redTokens[matchingRed]) }
                                    }
                                    else -> null
                                }

                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .background(cellBg)
                                        .border(0.5.dp, Color(0xFFCBD5E1))
                                        .then(if (clickHandler != null) Modifier.clickable { clickHandler() } else Modifier),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Trophy on the finish square
                                    if (isFinishCenter) {
                                        Text("🏆", fontSize = 16.sp)
                                    }

                                    // Render Blue token if exists
                                    if (matchingBlue != -1) {
                                        // Blue is tested first, so if a blue and a red token share
                                        // a cell, as two finished tokens at the hub can, only the
                                        // blue one is drawn.
                                        Box(
                                            modifier = Modifier
                                                .size(24.dp)
                                                .clip(CircleShape)
                                                .background(Color(0xFF2563EB))
                                                .border(if (isBlueTurn && hasRolled) BorderStroke(2.dp, Color.White) else BorderStroke(0.dp, Color.Transparent)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text("♜", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black)
                                        }
                                    } else if (matchingRed != -1) {
                                        // Render Red token if exists
                                        Box(
                                            modifier = Modifier
                                                .size(24.dp)
                                                .clip(CircleShape)
                                                .background(Color(0xFFDC2626))
                                                .border(if (!isBlueTurn && hasRolled) BorderStroke(2.dp, Color.White) else BorderStroke(0.dp, Color.Transparent)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text("♜", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Controls Row
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Roll Dice button
                Button(
                    onClick = { rollDice() },
                    modifier = Modifier
                        .height(56.dp)
                        .weight(1f)
                        .padding(end = 12.dp),
                    enabled = !hasRolled && !isRolling && winnerMessage == null,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isBlueTurn) accentBlue else Color(0xFFEF4444)
                    )
                ) {
                    // The label reads Rolling... for the length of the animation.
                    Text(if (isRolling) "Rolling..." else "ROLL INDICE 🎲", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }

                // Dice face
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .border(1.5.dp, Color(0xFF94A3B8), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The else branch covers 6, the only other value diceVal takes.
                    val diceArt = when (diceVal) {
                        1 -> "⚀"
                        2 -> "⚁"
                        3 -> "⚂"
                        4 -> "⚃"
                        5 -> "⚄"
                        else -> "⚅"
                    }
                    Text(diceArt, color = textNavy, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// This restores every state holder to its starting value, including the roll counter that feeds
// the score.
internal fun resetGame(
    blueTokens: MutableState<List<LudoToken>>,
    redTokens: MutableState<List<LudoToken>>,
    diceVal: MutableState<Int>,
    isRolling: MutableState<Boolean>,
    hasRolled: MutableState<Boolean>,
    isBlueTurn: MutableState<Boolean>,
    winnerMessage: MutableState<String?>,
    totalRolls: MutableState<Int>,
    actionTip: MutableState<String>,
) {
    // Fresh lists rebuild both yards with ids 1 and 2 at position 0, matching the starting state
    // in LudoScreen.
    blueTokens.value = listOf(LudoToken(1, 0, true), LudoToken(2, 0, true))
    redTokens.value = listOf(LudoToken(1, 0, false), LudoToken(2, 0, false))
    diceVal.value = 1
    // Clearing isRolling does not stop a running roll coroutine, since no Job is passed in; one
    // still running would later set hasRolled and may switch the turn.
    isRolling.value = false
    hasRolled.value = false
    // Blue opens every new game.
    isBlueTurn.value = true
    winnerMessage.value = null
    totalRolls.value = 0
    actionTip.value = "Roll the dice to start!"
}
