/*
 * Runs a one-screen memory game in which 16 cards, made of 8 emoji pairs, sit face down in a 4x4
 * grid and are flipped two at a time. All game state lives in remembered Compose state inside
 * MemoryMatchScreen. A tap goes through handleCardClick, which flips the card and, on the second
 * pick, locks input and launches a delayed coroutine that either marks the pair matched or turns
 * it back over. resetGame cancels that coroutine before dealing a new deck from
 * generateShuffledCards. When the eighth pair is matched, an effect plays a sound and reports a
 * points score upward if it beats the stored one.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws the whole game. currentHighScore is in points (100 minus moves), onSaveHighScore receives
 * a new points value only when it is strictly higher, and onBack is wired to the header's back
 * button.
 */
@Composable
fun MemoryMatchScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // Coroutines launched from this scope are tied to the composition, so a pending pair check is
    // cancelled if the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // The list is replaced with a new copy on every change rather than mutated in place, so the
    // state sees a new value and recomposes; index i is grid cell i.
    var cards by remember { mutableStateOf(generateShuffledCards()) }
    // Holds the indices of the cards picked in the current attempt, at most two, and is emptied
    // when the pair check coroutine finishes.
    var selectedIndices by remember { mutableStateOf<List<Int>>(emptyList()) }
    var movesCount by remember { mutableStateOf(0) }
    var matchesMade by remember { mutableStateOf(0) } // 8 total pairs
    // True from the second pick until the check coroutine ends; while set, handleCardClick ignores
    // every tap, so a third card cannot be flipped mid-check.
    var isCheckingMatches by remember { mutableStateOf(false) }
    // The pending pair check, cancelled by resetGame so it cannot touch the new deal.
    var pendingCheck by remember { mutableStateOf<Job?>(null) }

    // Recomputed on each recomposition; 8 is the number of distinct emojis dealt by
    // generateShuffledCards, and the "/ 8" badge text uses the same constant.
    val won = matchesMade == 8

    // The high score is stored as points = (100 - moves), so fewer moves means a higher score;
    // the best move count is recovered from it here.
    val bestMoves = if (currentHighScore > 0) 100 - currentHighScore else 0

    // Keyed on won, so the block reruns only when won changes; a reset turning it back to false
    // reruns it, but the if skips the work, so saving happens once per win.
    LaunchedEffect(won) {
        if (won) {
            SoundHelper.playSuccess()
            // Example: a win in 20 moves gives 80 points, which the stats row later shows as best
            // moves 20; any game over 90 moves is floored to 10 points.
            val pointsCalculated = (100 - movesCount).coerceAtLeast(10)
            if (pointsCalculated > currentHighScore) {
                onSaveHighScore(pointsCalculated)
            }
        }
    }

    // Flips the tapped card at once and, on the second pick, counts one move and schedules the
    // comparison; the result is applied later by the launched coroutine, not by this call.
    fun handleCardClick(index: Int) {
        // Only face-down, unmatched cards can be selected, and not while a pair is being checked
        if (isCheckingMatches || cards[index].isFlipped || cards[index].isMatched) {
            return
        }

        // The click sound plays only for accepted taps, because the guard above returns first.
        SoundHelper.playClick()

        // Flip card
        val newCards = cards.toMutableList()
        // Only isFlipped changes here; isMatched is set later, only by the match coroutine.
        newCards[index] = newCards[index].copy(isFlipped = true)
        cards = newCards

        // Because taps are refused while a check runs, this list grows to at most two entries.
        val newSelected = selectedIndices + index
        selectedIndices = newSelected

        // A move is one pair of picks, so a perfect game takes 8 moves.
        if (newSelected.size == 2) {
            movesCount++
            isCheckingMatches = true // Lock clicking

            // The indices are copied into locals so the coroutine still knows which two cards to
            // update after selectedIndices is cleared.
            val firstIdx = newSelected[0]
            val secondIdx = newSelected[1]

            // cards already holds the flipped list from above; pairs match by emoji, since every
            // card's id is unique.
            if (cards[firstIdx].emoji == cards[secondIdx].emoji) {
                // Success! match!
                pendingCheck = coroutineScope.launch {
                    // The 400 ms pause keeps both faces visible before the pair turns green.
                    delay(400)
                    SoundHelper.playSuccess()
                    // cards is read again after the delay, so this copy starts from the current
                    // state rather than from the list built before the pause.
                    val updatedCards = cards.toMutableList()
                    updatedCards[firstIdx] = updatedCards[firstIdx].copy(isMatched = true)
                    updatedCards[secondIdx] = updatedCards[secondIdx].copy(isMatched = true)
                    cards = updatedCards
                    // Reaching 8 here makes won true, which triggers the win effect and the
                    // congratulations card.
                    matchesMade++
                    selectedIndices = emptyList()
                    // Unlocking comes last, after the pair and selection are settled, so no tap
                    // sees a half-updated board.
                    isCheckingMatches = false
                }
            } else {
                // Miss match... flip cards back after delay
                pendingCheck = coroutineScope.launch {
                    // A mismatch waits a full second, longer than a match, so the player can
                    // memorize both faces before they hide again.
                    delay(1000)
                    SoundHelper.playFailure()
                    val updatedCards = cards.toMutableList()
                    // Both cards return face down but stay unmatched, so they can be picked again.
                    updatedCards[firstIdx] = updatedCards[firstIdx].copy(isFlipped = false)
                    updatedCards[secondIdx] = updatedCards[secondIdx].copy(isFlipped = false)
                    cards = updatedCards
                    selectedIndices = emptyList()
                    isCheckingMatches = false
                }
            }
        }
    }

    // The order matters: the pending job is cancelled before the deck is replaced, and the lock is
    // cleared here because a cancelled job never reaches its own unlock line. Setting matchesMade
    // to 0 also makes won false, which hides the win card.
    fun resetGame() {
        SoundHelper.playClick()
        // Cancelling a job that has already finished does nothing, so pendingCheck can keep
        // pointing at an old job.
        pendingCheck?.cancel()
        cards = generateShuffledCards()
        selectedIndices = emptyList()
        movesCount = 0
        matchesMade = 0
        isCheckingMatches = false
    }

    // The system-bar paddings keep the content clear of the status and navigation bars; the test
    // tags let UI tests find the screen and its controls.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pastelBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("memory_match_root")
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back button only calls onBack; it does not reset the board itself.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .testTag("memory_back_button")
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(classicWhite)
                        .border(1.dp, Color(0xFFE0E7FF), RoundedCornerShape(12.dp))
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Volver al menú",
                        tint = textNavy,
                        modifier = Modifier.size(20.dp)
                    )
                }

                Text(
                    text = "MEMORY MATCH 🧠",
                    color = textNavy,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )

                // The header reset is available at any moment, even mid-check, because resetGame
                // cancels the pending job first.
                IconButton(
                    onClick = { resetGame() },
                    modifier = Modifier
                        .testTag("memory_reset_button")
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(classicWhite)
                        .border(1.dp, Color(0xFFE0E7FF), RoundedCornerShape(12.dp))
                ) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Reiniciar tablero",
                        tint = textNavy,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }

            // Dashboard Stats
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE0E7FF))
            ) {
                // The best-moves badge shows N/A whenever no positive high score has been stored.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Moves counter
                    ScoreBadge(
                        title = "MOVES",
                        score = movesCount.toString(),
                        color = accentPurple,
                        bg = pastelPurple
                    )
                    // Matches counter
                    ScoreBadge(
                        title = "MATCHES",
                        score = "$matchesMade / 8",
                        color = accentGreen,
                        bg = pastelGreen
                    )
                    // Optimal Moves High score
                    ScoreBadge(
                        title = "BEST MOVES",
                        score = if (bestMoves > 0) bestMoves.toString() else "N/A",
                        color = accentBlue,
                        bg = pastelBlue
                    )
                }
            }

            // This spacer and the one below the board share the leftover column height in a 0.1 to
            // 0.12 ratio.
            Spacer(modifier = Modifier.weight(0.1f))

            // Board (4x4 Grid)
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .padding(4.dp),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE0E7FF))
            ) {
                // Four fixed columns for 16 items give four rows, and the square card around the
                // grid keeps the cells square.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The count is fixed at 16, so cards must hold at least 16 entries or
                    // cards[index] throws.
                    items(16) { index ->
                        val card = cards[index]
                        // Matched cards stay face up for the rest of the game.
                        val showFace = card.isFlipped || card.isMatched

                        // Rotates the cell between 0 and 180 degrees over 400 ms whenever showFace
                        // changes, in either direction.
                        val rotation3d by animateFloatAsState(
                            targetValue = if (showFace) 180f else 0f,
                            animationSpec = tween(durationMillis = 400),
                            label = "rotation"
                        )

                        // Colors take precedence in this order: matched is green, flipped but
                        // unmatched is blue, and face-down is the light default.
                        val backgroundCardColor = when {
                            card.isMatched -> pastelGreen
                            showFace -> pastelBlue
                            else -> Color(0xFFF2F6FF)
                        }

                        val borderCardColor = when {
                            card.isMatched -> accentGreen
                            showFace -> accentBlue
                            else -> Color(0xFFD0DAFE)
                        }

                        Box(
                            modifier = Modifier
                                .aspectRatio(1f)
                                .graphicsLayer {
                                    rotationY = rotation3d
                                    // The camera distance is scaled by density so the flip
                                    // perspective looks the same at any screen density.
                                    cameraDistance = 8f * density
                                }
                                .clip(RoundedCornerShape(16.dp))
                                .background(backgroundCardColor)
                                .border(
                                    width = if (showFace) 2.dp else 1.dp,
                                    color = borderCardColor,
                                    shape = RoundedCornerShape(16.dp)
                                )
                                .clickable { handleCardClick(index) }
                                .testTag("memory_card_$index"),
                            contentAlignment = Alignment.Center
                        ) {
                            if (showFace) {
                                // Flip again content so text isn't mirrored weirdly on flip implementation
                                Box(
                                    modifier = Modifier.graphicsLayer { rotationY = 180f },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = card.emoji,
                                        fontSize = 28.sp
                                    )
                                }
                            } else {
                                // The face-down side shows a faded question mark.
                                Text(
                                    "❓",
                                    color = textMuted.copy(alpha = 0.5f),
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.weight(0.12f))

            // Win State / Reset CTA
            AnimatedVisibility(
                visible = won,
                enter = fadeIn() + slideInVertically(initialOffsetY = { it }),
                exit = fadeOut()
            ) {
                // Appears only while won is true, sliding up by its own full height while it fades
                // in.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = classicWhite),
                    border = BorderStroke(1.dp, Color(0xFFE0E7FF))
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = "CONGRATULATIONS! 🎉",
                            color = accentGreen,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Black
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // Shows the raw move count, which can exceed 90 even though the saved
                        // score is floored at 10 points.
                        Text(
                            text = "You scanned all matching card pairs in just $movesCount moves!",
                            color = textNavy,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Play Again goes through the same resetGame as the header button.
                        Button(
                            onClick = { resetGame() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = accentPurple)
                        ) {
                            Text(
                                text = "Play Again",
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A stateless stat chip with a small muted title above a larger colored value, drawn on the given
 * background at 60% opacity.
 */
@Composable
fun ScoreBadge(title: String, score: String, color: Color, bg: Color) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg.copy(alpha = 0.6f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = title,
                color = textMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = score,
                color = color,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

/**
 * Doubles the 8 emojis into 16 cards and shuffles them with the default random source. Ids are
 * assigned after shuffling, so each id equals the card's grid position from 0 to 15, and pairs
 * share only their emoji.
 */
fun generateShuffledCards(): List<MemoryCard> {
    val emojis = listOf("👾", "🎮", "🚀", "🛸", "🎯", "🎲", "🏆", "🧩")
    val cardsList = (emojis + emojis).shuffled()
    return cardsList.mapIndexed { index, emoji ->
        MemoryCard(id = index, emoji = emoji)
    }
}
