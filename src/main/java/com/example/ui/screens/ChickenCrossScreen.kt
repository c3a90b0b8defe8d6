/*
 * Runs a lane-crossing game screen in Compose, where a chicken moves across five columns and
 * climbs through numbered lanes of grass or road while cars in road lanes slide sideways and wrap
 * around. All game state is remembered inside ChickenCrossScreen. A coroutine keyed on isPlaying
 * moves the cars about every 16 ms, tests the chicken's lane for a hit and appends lanes ahead,
 * and the arrow buttons change the chicken's position through moveChicken. A Canvas draws a
 * seven-lane window around the chicken, a text overlay draws the chicken itself, and resetGame
 * rebuilds the world with generateInitialLanes and generateLanesChunk. Lane indices must stay
 * contiguous from 0, because the loop and the drawing both look lanes up by index.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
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
import androidx.compose.material.icons.filled.PlayArrow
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Uses currentHighScore only for display and comparison, reports each new best through
 * onSaveHighScore, and wires onBack straight to the header back button. The game state is
 * remembered here, so it survives recomposition but is lost when the screen leaves composition.
 */
@Composable
fun ChickenCrossScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    // isPlaying is the key of the game loop, so changing it relaunches that effect. Only a change
    // from false to true produces a live loop. gameOver only chooses the menu wording and the
    // button label while play is stopped.
    var isPlaying by remember { mutableStateOf(false) }
    // Score is raised only in moveChicken and set back to 0 only by resetGame.
    var score by remember { mutableStateOf(0) }
    var gameOver by remember { mutableStateOf(false) }

    // Position: chickenX is lane column (0 to 4), chickenY is upward steps climbed
    var chickenX by remember { mutableStateOf(2) }
    // chickenY is also the index of the lane the chicken stands in. It is the lookup key for the
    // collision test and the anchor of the visible window.
    var chickenY by remember { mutableStateOf(0) }

    // The move bounds, the collision centre maths, the Canvas columns and the sprite overlay all
    // divide by this value, so they must agree on it.
    val numCols = 5
    
    // Past lanes state: list of active lanes rendered in memory
    var lanes by remember { mutableStateOf(generateInitialLanes()) }

    // Save a new high score as soon as it is beaten
    LaunchedEffect(score) {
        // currentHighScore is the value from the composition in which score last changed. With a
        // stored best of 12, reaching 13 calls onSaveHighScore(13) and every higher step saves
        // again, while a reset to 0 saves nothing.
        if (score > currentHighScore && score > 0) {
            onSaveHighScore(score)
        }
        // Play a success sound every 10 points
        if (score > 0 && score % 10 == 0) {
            // Fires each time score lands on a multiple of 10, such as 10, 20 or 30. The score > 0
            // check keeps a reset to 0 silent.
            SoundHelper.playSuccess()
        }
    }

    // Game Loop: Moving cars
    LaunchedEffect(isPlaying) {
        // The effect relaunched after a crash or a stop returns here at once. A reset pressed
        // mid-run leaves isPlaying true, so the running loop is not restarted and simply reads the
        // reset position and lanes on its next tick.
        if (!isPlaying || gameOver) return@LaunchedEffect
        // Each pass moves the cars, tests for a hit, then extends the lanes. The loop ends only
        // through the break at the bottom or when the effect is cancelled.
        while (true) {
            // Car speeds are measured per tick, so their real pace depends on this delay. At a
            // speed of 0.004 a car crosses the width in 250 ticks, which is at least 4 seconds at
            // 16 ms each.
            delay(16) // Run loop at 60fps

            // Move cars smoothly across road lanes (scroll on the screen)
            lanes = lanes.map { lane ->
                if (lane.type == LaneType.ROAD) {
                    // The whole lanes list is rebuilt from copies and assigned back to the state
                    // every tick, and that new value is what the Canvas redraws from.
                    val updatedCars = lane.cars.map { car ->
                        var nextOffset = car.offsetPercentage + car.speed
                        // Wrapping offsets to simulate endless move
                        if (nextOffset > 1.0f) nextOffset -= 1.0f
                        // Handles right-to-left cars with negative speed. For example, an offset
                        // of 0.002 with speed -0.004 becomes -0.002 and wraps to 0.998. One wrap
                        // is enough because speeds stay far below a full width per tick.
                        if (nextOffset < 0.0f) nextOffset += 1.0f
                        car.copy(offsetPercentage = nextOffset)
                    }
                    // copy keeps index and type, so the index lookups below still find this lane.
                    lane.copy(cars = updatedCars)
                } else {
                    lane
                }
            }

            // Collision target detection
            // Lane indices run 0, 1, 2... without gaps, so the lane under the chicken is the one
            // whose index equals chickenY.
            val activeLane = lanes.find { it.index == chickenY }
            // Only road lanes hold cars, so standing on grass never ends the game. If no lane has
            // this index, nothing is tested.
            if (activeLane != null && activeLane.type == LaneType.ROAD) {
                // Column center x representation:
                val chickenCenter = (chickenX + 0.5f) / numCols
                // The hitbox is 0.08 of the width, centred on the chicken's column. For chickenX =
                // 2 the centre is 2.5 / 5 = 0.5, so the hitbox spans 0.46 to 0.54.
                val chickenLeft = chickenCenter - 0.04f
                val chickenRight = chickenCenter + 0.04f

                for (car in activeLane.cars) {
                    val carWidth = 0.1f
                    // A car spans carOffset to carOffset + 0.1. The three tests compare the hitbox
                    // with that span and with copies shifted one width left and right, so a car
                    // hanging over an edge can still hit. For a car at 0.95, the shifted copy
                    // spans -0.05 to 0.05, which misses a chicken in column 0, whose hitbox is
                    // 0.06 to 0.14.
                    val carOffset = car.offsetPercentage
                    
                    // Check rectangle intersects (handling looping coordinates)
                    val intersect = (chickenLeft <= carOffset + carWidth && carOffset <= chickenRight) ||
                            (chickenLeft <= carOffset - 1f + carWidth && carOffset - 1f <= chickenRight) ||
                            (chickenLeft <= carOffset + 1f + carWidth && carOffset + 1f <= chickenRight)

                    // Clearing isPlaying both shows the game-over menu and makes the loop break at
                    // the end of this pass.
                    if (intersect) {
                        gameOver = true
                        isPlaying = false
                        SoundHelper.playFailure()
                    }
                }
            }

            // Positioning scrolling game window:
            // When chicken climbs, lanes drop down below screen and fresh lanes are generated above.
            if (chickenY > lanes.maxOf { it.index } - 5) {
                // Append fresh lanes dynamically so it goes as far as user wants
                val startIdx = lanes.maxOf { it.index } + 1
                // New indices continue from the current maximum, which keeps the indices
                // contiguous. Lanes are only ever appended here. With the 18 starting lanes the
                // maximum is 17, so reaching lane 13 (13 > 12) adds lanes 18 to 22.
                lanes = lanes + generateLanesChunk(startIdx, 5)
            }

            // This check comes after the whole tick, so on a crash the car movement and lane
            // growth of this pass still finish before the coroutine ends.
            if (!isPlaying || gameOver) break
        }
    }

    // Move chicken helper
    fun moveChicken(dx: Int, dy: Int) {
        // Taps are ignored while the menu is showing, so the chicken cannot move before Start or
        // after a crash.
        if (!isPlaying || gameOver) return

        val nextX = chickenX + dx
        val nextY = chickenY + dy

        // Bound constraints
        if (nextX in 0 until numCols && nextY >= 0) {
            // A move is applied only when x stays within 0 to 4 and y does not go below the start
            // lane. A rejected move changes nothing and plays no tick.
            chickenX = nextX
            chickenY = nextY
            SoundHelper.playTick()
            // Score is the highest lane reached
            if (chickenY > score) {
                // Sideways moves keep chickenY the same, so they never change the score. Each new
                // highest lane raises it by one.
                score = chickenY
            }
        }
    }

    // View rendering
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pastelBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("chicken_cross_root"),
        contentAlignment = Alignment.TopStart
    ) {
        // The arena below uses weight(1f), so it takes whatever height the header, score card,
        // instructions and control pad leave.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .testTag("chicken_back_button")
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(classicWhite)
                        .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(12.dp))
                ) {
                    Text("←", color = textNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }

                Text("CHICKEN CROSS 🐔", color = textNavy, fontSize = 18.sp, fontWeight = FontWeight.Black)

                // Passes setter lambdas because resetGame is a top-level function with no access
                // to these remembered variables. Pressing this mid-run rebuilds the board while
                // the existing loop keeps running.
                IconButton(
                    onClick = {
                        resetGame(
                            { chickenX = it },
                            { chickenY = it },
                            { score = it },
                            { lanes = it },
                            { gameOver = it },
                            { isPlaying = it }
                        )
                    },
                    modifier = Modifier
                        .testTag("chicken_reset_button")
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(classicWhite)
                        .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(12.dp))
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = "Reset", tint = textNavy, modifier = Modifier.size(20.dp))
                }
            }

            // Scores row
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(pastelYellow)
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(horizontalAlignment = Alignment.Start) {
                            Text("SCORE", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            Text(
                                text = "$score",
                                color = accentYellow,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }

                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(pastelBlue)
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(horizontalAlignment = Alignment.End) {
                            Text("HIGH SCORE", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            // Shows the value passed in, so it changes only when the caller passes
                            // back a new value after onSaveHighScore.
                            Text(
                                text = "$currentHighScore",
                                color = accentBlue,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // Instructions label
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = pastelBlue.copy(alpha = 0.5f))
            ) {
                Text(
                    text = "Steer Robby through highly populated road lanes without getting crushed! Advance to climb.",
                    color = textNavy,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    modifier = Modifier.padding(10.dp)
                )
            }

            Spacer(Modifier.height(10.dp))

            // Render Canvas frame of the current road arena
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color(0xFFE2E8F0))
                    .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(28.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The sprite overlay divides maxHeight by this same count, so changing it moves
                // the Canvas rows and the sprite rows together.
                val visibleLanesCount = 7 // Render exactly 7 lanes inside the frame
                
                // Which lane range is rendered based on chicken location tracking
                val startVisibleY = (chickenY - 1).coerceAtLeast(0)
                
                // The window starts one lane below the chicken, clamped at 0. At chickenY = 10,
                // lanes 9 to 15 are drawn and the chicken is in the second row from the bottom. At
                // chickenY = 0 it is in the bottom row.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val canvasWidth = size.width
                    val canvasHeight = size.height
                    // Every row gets an equal share of the height and every column an equal share
                    // of the width. A 700 by 500 px canvas gives 100 px lanes and 100 px columns.
                    val laneHeight = canvasHeight / visibleLanesCount
                    val colWidth = canvasWidth / numCols

                    for (i in 0 until visibleLanesCount) {
                        val laneIdx = startVisibleY + i
                        val activeLane = lanes.find { it.index == laneIdx }
                        // Any index without a generated lane is skipped, which leaves the grey
                        // arena background showing in that row.
                        if (activeLane == null) continue

                        // Row i = 0 is at the bottom. With 100 px lanes on a 700 px canvas, row 0
                        // spans 600 to 700 px and row 6 spans 0 to 100 px.
                        val yTop = canvasHeight - ((i + 1) * laneHeight) // render from bottom up

                        // Draw lane backdrop color
                        val laneColor = when (activeLane.type) {
                            LaneType.GRASS -> Color(0xFFDCFCE7) // Light green grass
                            LaneType.ROAD -> Color(0xFFEDF2F7) // Light grey asphalt
                        }

                        drawRect(
                            color = laneColor,
                            topLeft = Offset(0f, yTop),
                            size = Size(canvasWidth, laneHeight)
                        )

                        // Draw details
                        if (activeLane.type == LaneType.GRASS) {
                            // Random green dotted patches in grass
                            val smallRandom = Random(laneIdx)
                            // The lane index seeds the generator, so each grass lane draws the
                            // same five dots on every frame instead of changing on every redraw as
                            // the cars move.
                            for (dot in 0 until 5) {
                                val dotX = smallRandom.nextFloat() * canvasWidth
                                // Taking 12 px off the lane height keeps the dot centres clear of
                                // the lane's lower edge.
                                val dotY = yTop + smallRandom.nextFloat() * (laneHeight - 12f)
                                drawCircle(
                                    color = accentGreen.copy(alpha = 0.25f),
                                    radius = 5f,
                                    center = Offset(dotX, dotY)
                                )
                            }
                        } else {
                            // Draw white lane boundary separator line
                            drawLine(
                                color = Color.White,
                                start = Offset(0f, yTop),
                                end = Offset(canvasWidth, yTop),
                                strokeWidth = 1.5f
                            )
                            // Draw dashed center lane markings
                            val sectionW = 36f
                            // Dashes repeat every 60 px, each 36 px long with a 24 px gap,
                            // starting at the left edge. The last dash may run past the right
                            // edge.
                            val spacing = 24f
                            var dx = 0f
                            while (dx < canvasWidth) {
                                drawRect(
                                    color = Color(0xFFFCD34D),
                                    topLeft = Offset(dx, yTop + laneHeight / 2f - 1f),
                                    size = Size(sectionW, 3f)
                                )
                                dx += sectionW + spacing
                            }
                        }

                        // Draw moving cars in Road lanes!
                        if (activeLane.type == LaneType.ROAD) {
                            for (car in activeLane.cars) {
                                // The drawn car is 0.1 of the lane width, as in the collision test.
                                val offsetX = car.offsetPercentage * canvasWidth
                                val carW = canvasWidth * 0.1f
                                val carH = 15.dp.toPx()
                                // Cars are a fixed 15 dp tall and are centred vertically in the
                                // lane whatever its height.
                                val carTop = yTop + (laneHeight - carH) / 2f

                                // Draw car body rounded rectangle
                                // Multiple representations since car coordinates wraps around width!
                                val coordinatesToDraw = listOf(offsetX, offsetX - canvasWidth, offsetX + canvasWidth)
                                // Draws the car at its own x and at copies one canvas width to the
                                // left and right, skipping any copy that lies wholly off the
                                // canvas. On a 500 px canvas, a car at offset 0.95 starts at 475
                                // px, and its copy at -25 px shows the part that has wrapped.
                                for (cx in coordinatesToDraw) {
                                    if (cx + carW >= 0 && cx <= canvasWidth) {
                                        drawRoundRect(
                                            color = car.color,
                                            topLeft = Offset(cx, carTop),
                                            size = Size(carW, carH),
                                            cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
                                        )
                                        // Add cockpit windows to car
                                        drawRoundRect(
                                            color = car.color.copy(alpha = 0.85f),
                                            topLeft = Offset(cx + 10f, carTop + 2f),
                                            size = Size(carW - 20f, carH - 4f),
                                            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                                        )
                                        // Window glass representation
                                        val glassX = if (car.speed > 0) cx + carW - 14.dp.toPx() else cx + 4.dp.toPx()
                                        // A positive speed raises the offset and so moves the car
                                        // right. In that case the glass sits 14 dp in from the
                                        // right edge; otherwise it sits 4 dp in from the left
                                        // edge.
                                        drawRect(
                                            color = Color(0xE6E0F2FE),
                                            topLeft = Offset(glassX, carTop + 3.5f),
                                            size = Size(7.dp.toPx(), carH - 7f)
                                        )
                                        // Wheels
                                        drawCircle(color = textNavy, radius = 3.dp.toPx(), center = Offset(cx + 10f, carTop))
                                        // Wheel centres lie on the body's top and bottom edges, 10
                                        // px in from each end, so every wheel overhangs the body
                                        // by half.
                                        drawCircle(color = textNavy, radius = 3.dp.toPx(), center = Offset(cx + carW - 10f, carTop))
                                        drawCircle(color = textNavy, radius = 3.dp.toPx(), center = Offset(cx + 10f, carTop + carH))
                                        drawCircle(color = textNavy, radius = 3.dp.toPx(), center = Offset(cx + carW - 10f, carTop + carH))
                                    }
                                }
                            }
                        }

                        // Mark the starting lane
                        if (laneIdx == 0) {
                            // The line runs 2 px above the bottom of lane 0 and appears only while
                            // lane 0 is inside the window.
                            drawLine(
                                color = accentBlue.copy(alpha = 0.4f),
                                start = Offset(0f, yTop + laneHeight - 2f),
                                end = Offset(canvasWidth, yTop + laneHeight - 2f),
                                strokeWidth = 3f
                            )
                        }
                    }

                    // Chicken shadow in its current lane
                    val chickenVisY = chickenY - startVisibleY
                    // With the clamped window, chickenVisY is 0 on the start lane and 1 everywhere
                    // else, so the shadow and sprite sit in the bottom row or the second row.
                    if (chickenVisY in 0 until visibleLanesCount) {
                        val chickenLaneTop = canvasHeight - ((chickenVisY + 1) * laneHeight)
                        // Uses the same column centre as the collision test, scaled to pixels. For
                        // chickenX = 2 on a 500 px canvas this gives 250 px.
                        val chickenCenterX = chickenX * colWidth + (colWidth / 2f)
                        
                        // Add a soft shadow below chicken
                        drawCircle(
                            color = Color.Black.copy(alpha = 0.15f),
                            radius = 18f,
                            center = Offset(chickenCenterX, chickenLaneTop + laneHeight - 10f)
                        )
                    }
                }

                // Draw chicken sprite natively as a text overlay aligned inside Canvas target row
                val chickenVisY = chickenY - startVisibleY
                // The chicken is a Text layered over the Canvas rather than drawn in it, so its
                // position is worked out in dp from the overlay box's constraints.
                if (chickenVisY in 0 until visibleLanesCount) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Compute offset to place chicken center at target lane column x
                        BoxWithConstraints(
                            modifier = Modifier.fillMaxSize()
                        ) {
                            val cW = maxWidth / numCols
                            val cH = maxHeight / visibleLanesCount
                            
                            // Subtracting 16 dp moves the 32 sp emoji's top-left corner back so
                            // that its middle falls near the column centre. In a 300 dp wide box
                            // each column is 60 dp wide, so chickenX = 2 gives 150 - 16 = 134 dp.
                            val spriteX = (cW * chickenX) + cW / 2 - 16.dp
                            // Follows the Canvas's bottom-up rows: the centre of row chickenVisY
                            // is maxHeight minus (chickenVisY + 1) lane heights, plus half a lane,
                            // and 18 dp is then taken off to reach the emoji's top edge.
                            val spriteY = maxHeight - (cH * (chickenVisY + 1)) + cH / 2 - 18.dp

                            Text(
                                text = "🐔",
                                modifier = Modifier
                                    .absoluteOffset(spriteX, spriteY)
                                    .testTag("chicken_emoji"),
                                fontSize = 32.sp
                            )
                        }
                    }
                }

                // Start or game-over menu while not playing
                if (!isPlaying) {
                    // Covers the arena with a mostly opaque wash whenever play is stopped, both
                    // before the first start and after a crash.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xE6F8FAFC)),
                        contentAlignment = Alignment.Center
                    ) {
                        Card(
                            modifier = Modifier.padding(24.dp),
                            shape = RoundedCornerShape(24.dp),
                            colors = CardDefaults.cardColors(containerColor = classicWhite),
                            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                        ) {
                            Column(
                                modifier = Modifier.padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = if (gameOver) "GAME OVER 💥" else "ROBBY'S HOPPER",
                                    color = if (gameOver) accentPink else accentPurple,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Black,
                                    textAlign = TextAlign.Center
                                )
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    text = if (gameOver) "Crash! A fast car hit your chicken.\n\nScore: $score pts" else "Navigate safety lanes and reach your maximum score without getting run over!",
                                    color = textNavy,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 18.sp
                                )

                                Spacer(Modifier.height(20.dp))

                                // Takes the same reset path as the header button. From this menu,
                                // isPlaying is false, so setting it to true launches a new game
                                // loop.
                                Button(
                                    onClick = {
                                        resetGame(
                                            { chickenX = it },
                                            { chickenY = it },
                                            { score = it },
                                            { lanes = it },
                                            { gameOver = it },
                                            { isPlaying = it }
                                        )
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(48.dp)
                                        .testTag("chicken_play_button"),
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = accentPurple)
                                ) {
                                    Row(
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Icon(Icons.Default.PlayArrow, contentDescription = "Start game", tint = classicWhite)
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            text = if (gameOver) "REVIVE & TRY AGAIN" else "START HOPPING",
                                            color = classicWhite,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The control pad below offers only left, up and right, so chickenY never decreases
            // during a run.
            Spacer(Modifier.height(14.dp))

            // MOBILE ARROW CONTROL PAD FOR MOVING CHICKEN
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Move Left (←)
                Button(
                    onClick = {
                        moveChicken(-1, 0)
                    },
                    modifier = Modifier
                        .size(66.dp)
                        .testTag("chicken_move_left"),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = classicWhite),
                    border = BorderStroke(1.dp, Color(0xFFE2E8F0)),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 1.dp)
                ) {
                    Text("←", color = textNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }

                // Move Forward / Climb (↑)
                Button(
                    onClick = {
                        moveChicken(0, 1)
                    },
                    modifier = Modifier
                        .height(78.dp)
                        .width(114.dp)
                        .testTag("chicken_move_forward"),
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentPurple),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 3.dp)
                ) {
                    Text("↑", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                }

                // Move Right (→)
                Button(
                    onClick = {
                        moveChicken(1, 0)
                    },
                    modifier = Modifier
                        .size(66.dp)
                        .testTag("chicken_move_right"),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = classicWhite),
                    border = BorderStroke(1.dp, Color(0xFFE2E8F0)),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 1.dp)
                ) {
                    Text("→", color = textNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Reset lane game states
private fun resetGame(
    setX: (Int) -> Unit,
    setY: (Int) -> Unit,
    setScore: (Int) -> Unit,
    setLanes: (List<Lane>) -> Unit,
    setGameOver: (Boolean) -> Unit,
    setPlaying: (Boolean) -> Unit
) {
    // All six writes happen inside one click handler before the next recomposition. The loop
    // launched by the isPlaying change therefore sees the new lanes, the new position and the
    // cleared gameOver together.
    SoundHelper.playClick()
    // Column 2 is the middle of the five columns and matches the starting value remembered in the
    // screen.
    setX(2)
    setY(0)
    setScore(0)
    // A new random lane set is built on every reset, so each run has a different road layout above
    // the three starting grass lanes.
    setLanes(generateInitialLanes())
    setGameOver(false)
    setPlaying(true)
}

// Generate starting background lanes
fun generateInitialLanes(): List<Lane> {
    // Builds 18 lanes indexed 0 to 17. The first three are fixed grass lanes with no cars, and the
    // next 15 are random lanes starting at index 3, so the sequence has no gaps.
    val list = mutableListOf<Lane>()
    // Start safer bottom grass lane zones
    list.add(Lane(0, LaneType.GRASS, emptyList()))
    list.add(Lane(1, LaneType.GRASS, emptyList()))
    list.add(Lane(2, LaneType.GRASS, emptyList()))

    // Generate chunks up momentum
    list.addAll(generateLanesChunk(3, 15))
    return list
}

// Procedure for adding progressive lanes containing safe grass or busy cars
fun generateLanesChunk(startIndex: Int, count: Int): List<Lane> {
    // Returns count lanes with indices startIndex through startIndex + count - 1. For example,
    // (18, 5) gives lanes 18 to 22, and a count of 0 gives an empty list.
    val chunk = mutableListOf<Lane>()
    // Each car picks independently from these five colours, so cars in one lane may share a
    // colour.
    val carColors = listOf(accentPink, accentBlue, accentPurple, Color(0xFFEF4444), accentYellow)

    for (i in 0 until count) {
        val currentLaneIdx = startIndex + i
        // nextFloat returns a value in [0, 1), so each lane is a road with a chance of about 0.65
        // and grass otherwise.
        val isRoad = Random.nextFloat() > 0.35f
        // Every car in a road lane shares one direction and one speed, so cars in the same lane
        // never gain on each other.
        if (isRoad) {
            // Direction: true = left to right, false = right to left
            val dir = if (Random.nextBoolean()) 1f else -1f
            // Populate how many cars in the row
            val numberOfCars = Random.nextInt(1, 3)
            // nextInt excludes its upper bound, so each road holds one or two cars. laneSpeed lies
            // between 0.006 / 2.5 = 0.0024 and 0.015 / 2.5 = 0.006 of the width per tick.
            val list = mutableListOf<Car>()
            
            // Randomized speed across driving strip
            val laneSpeed = (0.006f + Random.nextFloat() * 0.009f) / 2.5f // normalized speed percentage max
            
            // Cars are spaced evenly by index, plus up to 0.1 of random jitter. With two cars, the
            // offsets fall in 0 to 0.1 and 0.5 to 0.6, so their 0.1-wide bodies never overlap at
            // the start, and none begins past the right edge.
            for (j in 0 until numberOfCars) {
                // Distribute the cars in specific offsets so they aren't colliding constantly
                val posX = (j.toFloat() / numberOfCars) + (Random.nextFloat() * 0.1f)
                list.add(
                    Car(
                        offsetPercentage = posX,
                        speed = dir * laneSpeed,
                        color = carColors.random()
                    )
                )
            }
            // Road lanes carry their car list. Grass lanes get an empty list, and both the loop
            // and the Canvas check a lane's type before reading its cars.
            chunk.add(Lane(currentLaneIdx, LaneType.ROAD, list))
        } else {
            chunk.add(Lane(currentLaneIdx, LaneType.GRASS, emptyList()))
        }
    }
    return chunk
}
