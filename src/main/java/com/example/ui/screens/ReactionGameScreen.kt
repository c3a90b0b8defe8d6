/*
 * Runs a tap-based reaction-time game as one composable screen, with a small chip composable for
 * rating labels. A single remembered game state drives the whole screen. A tap on the big panel
 * moves Idle, TooEarly or Result into Waiting. A keyed effect then moves Waiting into TapNow after
 * a random pause and stamps the start time. The next tap either ends the round early (TooEarly)
 * or, from TapNow, measures the elapsed milliseconds into a Result. Points are 1000 minus the
 * time, with a floor of 10, and a better total is handed to the caller through onSaveHighScore.
 * The caller's stored score is read back through currentHighScore to show both the best points and
 * the best time.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableLongStateOf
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
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * The screen keeps no persistent score of its own. It reads currentHighScore only to display it
 * and to decide whether to call onSaveHighScore, so the shown best changes only once the caller
 * recomposes with a new value.
 */
@Composable
fun ReactionGameScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // One value decides the panel colours, the text shown and what a tap does. It is kept with
    // remember only, so it survives recomposition but starts again at Idle when the screen leaves
    // composition.
    var gameState by remember { mutableStateOf<GameState>(GameState.Idle) }
    // This is the wall-clock millisecond stamp of the moment the panel turned green. It is written
    // only by the effect below, just before the switch to TapNow, and read only by the TapNow tap
    // branch.
    var startTime by remember { mutableLongStateOf(0L) }

    // The high score is stored as "1000 - ms", so the best time is recovered from it
    val bestTimeMs = if (currentHighScore > 0) 1000 - currentHighScore else 0

    // The effect is keyed on gameState, so each state change cancels the running coroutine and
    // starts a new one. Leaving Waiting by reset or by an early tap therefore stops a pending
    // delay before it can fire.
    LaunchedEffect(gameState) {
        if (gameState is GameState.Waiting) {
            // Wait somewhere between 1.5 - 3.8 seconds
            val randomWaitMs = Random.nextLong(1500, 3800)
            // The until bound is exclusive, so the pause runs from 1500 to 3799 ms and the green
            // moment cannot be predicted.
            delay(randomWaitMs)

            // Re-verify still waiting (hasn't jumped back to Idle or finished)
            if (gameState is GameState.Waiting) {
                // The start time is stamped before the state flips. By the time TapNow is drawn
                // and tappable, the handler already reads this round's value and not an older one.
                startTime = System.currentTimeMillis()
                gameState = GameState.TapNow
                SoundHelper.playSuccess()
            }
        }
    }

    // The background is applied before the system-bar padding, so the pastel colour fills behind
    // the status and navigation bars while the content stays inset from them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pastelBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("reaction_game_root"),
        contentAlignment = Alignment.TopStart
    ) {
        // The items stack from the top in a fixed order: header, score bar, the weighted game
        // panel, the rating scale card and the hint footer. The panel's weight lets it absorb
        // whatever height the others leave.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back only forwards onBack. It does not change gameState, so any navigation is up
                // to the caller.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .testTag("reaction_back_button")
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(classicWhite)
                        .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(12.dp))
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to Hub", tint = textNavy)
                }

                Text(
                    text = "REACTION TIMER ⚡",
                    color = textNavy,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )

                // Reset forces Idle from any state. Because the effect above is keyed on
                // gameState, this also cancels a wait that is under way, so no green flash
                // follows.
                IconButton(
                    onClick = {
                        SoundHelper.playClick()
                        gameState = GameState.Idle
                    },
                    modifier = Modifier
                        .testTag("reaction_reset_button")
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(classicWhite)
                        .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(12.dp))
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = "Reset Round", tint = textNavy)
                }
            }

            // Highs bar
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                // SpaceBetween pushes the points chip to the left edge and the best-time chip to
                // the right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Best Score Column
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(pastelBlue)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text("HI SCORE POINTS", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            // Both branches give the same text when the score is 0. A negative
                            // stored score would also show as 0 pts.
                            Text(
                                text = if (currentHighScore > 0) "$currentHighScore pts" else "0 pts",
                                color = accentBlue,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }

                    // Best Time Column
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(pastelPurple)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.End
                        ) {
                            Text("BEST RESPONSE", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            // The best time is derived as 1000 minus the score, e.g. a score of
                            // 780 gives 220ms. A score of 1000, from a 0 ms tap, derives 0 and
                            // shows None, and the 10-point floor makes every slower tap read as
                            // 990ms.
                            Text(
                                text = if (bestTimeMs > 0) "${bestTimeMs}ms" else "None",
                                color = accentPurple,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
            }

            // The colour triple below picks the panel fill, the border and the prompt text colour
            // for the current state. The border colour is reused by the TooEarly inner card.
            Spacer(Modifier.height(16.dp))

            // Main Game Panel Card
            val (bgColor, borderColor, actionPromptColor) = when (gameState) {
                is GameState.Idle -> Triple(classicWhite, Color(0xFFE2E8F0), textNavy)
                is GameState.Waiting -> Triple(pastelPink, accentPink, accentPink)
                is GameState.TapNow -> Triple(pastelGreen, accentGreen, accentGreen)
                is GameState.Result -> Triple(classicWhite, accentPurple, accentPurple)
                is GameState.TooEarly -> Triple(pastelYellow, accentYellow, accentYellow)
            }

            // The clip comes before clickable so that the ripple and the touch feedback follow the
            // 28dp rounded corners. Weight(1f) makes this panel fill the height left over in the
            // column.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(28.dp))
                    .clickable {
                        // This is the whole tap-driven transition table. From Idle, TooEarly or
                        // Result a tap starts a new wait. From Waiting it ends the round early.
                        // From TapNow it records the result. Waiting to TapNow is the only move
                        // the timer makes.
                        when (gameState) {
                            is GameState.Idle, is GameState.TooEarly, is GameState.Result -> {
                                SoundHelper.playClick()
                                gameState = GameState.Waiting
                            }
                            is GameState.Waiting -> {
                                // The early tap changes the state, which cancels the pending delay
                                // in the effect. The re-check after the delay also stops a late
                                // flip to TapNow.
                                gameState = GameState.TooEarly
                                SoundHelper.playFailure()
                            }
                            is GameState.TapNow -> {
                                // The end time is read the moment the tap handler runs, on the
                                // same wall clock as startTime, so the difference is the measured
                                // reaction in ms.
                                val endTime = System.currentTimeMillis()
                                val reactMs = endTime - startTime
                                // Score: smaller is better so 1000 - ms, minimum 10 points
                                val calcPoints = (1000L - reactMs).coerceAtLeast(10L).toInt()
                                // Worked numbers for the score: a 230 ms tap gives 1000 − 230 =
                                // 770 points. A 1200 ms tap gives −200, which is raised to the
                                // 10-point floor. The Result keeps both values, so they can be
                                // shown while it fades in.
                                gameState = GameState.Result(reactMs, calcPoints)
                                SoundHelper.playSuccess()
                                
                                // Update high score if higher points achieved
                                if (calcPoints > currentHighScore) {
                                    // The comparison is strict, so matching the current best does
                                    // not call the save. Scores under 10 cannot occur, so a first
                                    // round against a score of 0 always saves.
                                    onSaveHighScore(calcPoints)
                                }
                            }
                        }
                    }
                    .testTag("reaction_tap_area"),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = BorderStroke(3.dp, borderColor),
                colors = CardDefaults.cardColors(containerColor = bgColor)
            ) {
                // The content column is centred both ways so that each state's message sits in the
                // middle of the tap area whatever its height.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The outgoing and incoming state contents cross-fade with spring timing. The
                    // content lambda gets its own state argument for each side of the fade, so a
                    // Result fading out still shows its own numbers.
                    AnimatedContent(
                        targetState = gameState,
                        transitionSpec = {
                            fadeIn(animationSpec = spring()) togetherWith fadeOut(animationSpec = spring())
                        },
                        label = "Reaction change state screen"
                    ) { state ->
                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Branching on the lambda's state and not on gameState lets Kotlin
                            // smart-cast to Result, so timeMs and points can be read directly.
                            when (state) {
                                is GameState.Idle -> {
                                    Text(
                                        text = "🎯 TAP SCREEN TO START",
                                        color = textNavy,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Black,
                                        textAlign = TextAlign.Center
                                    )
                                    Spacer(Modifier.height(12.dp))
                                    Icon(
                                        imageVector = Icons.Default.Info,
                                        contentDescription = "How To Play",
                                        modifier = Modifier.size(36.dp),
                                        tint = accentBlue
                                    )
                                    Spacer(Modifier.height(12.dp))
                                    Text(
                                        text = "Upon clicking, the screen will turn pink, then suddenly flash bright mint green. Tap immediately as fast as you can to trigger the timer!",
                                        modifier = Modifier.padding(horizontal = 12.dp),
                                        color = textMuted,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Medium,
                                        textAlign = TextAlign.Center,
                                        lineHeight = 16.sp
                                    )
                                }

                                is GameState.Waiting -> {
                                    Text(
                                        text = "WAIT FOR THE GREEN... 🛑",
                                        color = actionPromptColor,
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                        textAlign = TextAlign.Center
                                    )
                                    Spacer(Modifier.height(16.dp))
                                    // Spinner while waiting
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(28.dp),
                                        color = actionPromptColor,
                                        strokeWidth = 3.dp
                                    )
                                }

                                is GameState.TapNow -> {
                                    Text(
                                        text = "⚡ TAP NOW! ⚡",
                                        color = actionPromptColor,
                                        fontSize = 38.sp,
                                        fontWeight = FontWeight.Black,
                                        textAlign = TextAlign.Center
                                    )
                                }

                                is GameState.Result -> {
                                    // The heading and its green colour are fixed for every Result,
                                    // whatever the time. The panel border still comes from the
                                    // Result colours chosen above.
                                    Text(
                                        text = "SUCCESS! 🎉",
                                        color = accentGreen,
                                        fontSize = 24.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                    Spacer(Modifier.height(14.dp))
                                    // The raw measured ms are shown here, with no clamp, while the
                                    // points line below shows the floored score.
                                    Text(
                                        text = "${state.timeMs}ms",
                                        color = textNavy,
                                        fontSize = 58.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    // These are the points for this round only, whether or not
                                    // they beat the saved best.
                                    Text(
                                        text = "Score Obtained: +${state.points} points",
                                        color = accentPurple,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.ExtraBold
                                    )
                                    Spacer(Modifier.height(24.dp))
                                    Text(
                                        text = "Tap anywhere to play again",
                                        color = textMuted,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }

                                is GameState.TooEarly -> {
                                    // In TooEarly the prompt colour resolves to the accent yellow.
                                    // The inner card's border below picks up the same colour
                                    // through borderColor.
                                    Text(
                                        text = "TOO EARLY! ❌",
                                        color = actionPromptColor,
                                        fontSize = 26.sp,
                                        fontWeight = FontWeight.Black,
                                        textAlign = TextAlign.Center
                                    )
                                    Spacer(Modifier.height(12.dp))
                                    Text(
                                        text = "Whoops, you fired before the green trigger! Keep calm and focus.",
                                        modifier = Modifier.padding(horizontal = 14.dp),
                                        color = textMuted,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                        textAlign = TextAlign.Center
                                    )
                                    Spacer(Modifier.height(24.dp))
                                    // This inner card is only a visual cue and has no click
                                    // handler. The tap falls through to the panel, whose TooEarly
                                    // branch starts a new wait.
                                    Card(
                                        colors = CardDefaults.cardColors(containerColor = classicWhite),
                                        border = BorderStroke(1.dp, borderColor)
                                    ) {
                                        Text(
                                            text = "Tap to try again",
                                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                                            color = actionPromptColor,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Black
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // Card's content slot takes a ColumnScope composable lambda, so ratingScale is passed
            // here as the whole body of the card.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0)),
                content = ReactionGameSingletons.ratingScale
            )

            Spacer(Modifier.height(12.dp))

            // Support Hint Footer
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                // The emoji and the text column sit side by side, with the text column holding the
                // grade title over the thresholds line.
                Row(
                    modifier = Modifier.padding(12.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "📊", fontSize = 18.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(
                            text = "COGNITIVE RATING GRADE",
                            color = textNavy,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Black
                        )
                        // These thresholds are fixed display text and are not computed from any
                        // measured time or score in this screen.
                        Text(
                            text = "Professional: < 250ms | Average: 251ms - 400ms | Beginner: > 500ms",
                            color = textMuted,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the icon over the name in a rounded chip. `color` tints only the icon; the name always
 * uses textNavy at 70% alpha.
 */
@Composable
fun RatingIndicatorLight(icon: String, name: String, color: Color, bg: Color) {
    // The clip comes before the background so that the chip colour is drawn inside the 8dp rounded
    // shape and not as a plain rectangle.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The column centres the icon and the name on one another, so names of different lengths
        // still line up under their icon.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = icon,
                color = color,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            // The copy keeps textNavy's hue and changes only its alpha, so the name stays readable
            // on any chip background.
            Text(
                text = name,
                color = textNavy.copy(alpha = 0.7f),
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
