/*
 * A soap-slicing game draws a bar of blocks on a Canvas and gives the drag detector the state
 * holders that three effects react to: the block list, score, shavings, transition flag and active
 * colour. One effect saves a new best score. Another steps the shavings about every 16 ms until
 * none are left. The third notices a fully cut bar, marks a transition, waits, and then swaps in
 * the next bar in the next colour. Reset zeroes the score, clears the shavings and rebuilds the
 * first bar.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay

/**
 * A bar has 4 × 6 = 24 blocks. The canvas aspect ratio of 6/4 = 1.5 keeps each cell roughly
 * square.
 */
const val SOAP_ROWS = 4
const val SOAP_COLS = 6
/**
 * During this pause the finished bar is drawn at alpha 0.4 and the status line says a new bar is
 * coming.
 */
const val SOAP_TRANSITION_MS = 800L
/**
 * This is the alpha taken from each shaving per step. A shaving that starts at opacity 1 lasts
 * about 25 steps, which is about 400 ms.
 */
const val SOAP_SHAVING_FADE = 0.04f

// Bar colours in turn; consecutive bars never share one.
private val soapColors = listOf(
    Color(0xFFF9A8D4), Color(0xFF93C5FD), Color(0xFF6EE7B7), Color(0xFFFDE68A), Color(0xFFC4B5FD)
)

/**
 * State is held in MutableState objects rather than delegated vars so the same objects can be
 * handed to the drag detector.
 */
@Composable
fun SoapCuttingScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val barNumber = remember { mutableStateOf(0) }
    val activeSoapColor = remember { mutableStateOf(soapColors[0]) }
    // The first bar uses soapColors[0], matching what newBar(0) builds.
    val blocks = remember { mutableStateListOf<SoapBlock>().apply { addAll(newSoapBar(SOAP_ROWS, SOAP_COLS, soapColors[0])) } }
    val shavings = remember { mutableStateListOf<SoapShaving>() }
    val isTransitioning = remember { mutableStateOf(false) }
    val currentScore = remember { mutableStateOf(0) }
    // Reading the value here makes the screen recompose and restarts LaunchedEffect(score) on
    // every score change.
    val score = currentScore.value

    fun newBar(number: Int) {
        barNumber.value = number
        // Colours cycle with the bar number, so bar 5 is back to soapColors[0] because 5 % 5 = 0.
        activeSoapColor.value = soapColors[number % soapColors.size]
        // The list is cleared and refilled, not replaced, because pointerInput(Unit) never
        // restarts and its detector keeps the list it was first given.
        blocks.clear()
        blocks.addAll(newSoapBar(SOAP_ROWS, SOAP_COLS, activeSoapColor.value))
    }

    fun resetGame() {
        SoundHelper.playClick()
        currentScore.value = 0
        shavings.clear()
        // A reset during the transition makes barCut false, which cancels the pending effect
        // before it can build bar number + 1.
        isTransitioning.value = false
        newBar(0)
    }

    // Save a new best as soon as it is beaten.
    LaunchedEffect(score) {
        // The score > 0 check keeps a zero score from being saved when there is no best yet.
        if (score > currentHighScore && score > 0) onSaveHighScore(score)
    }

    // Shavings drift by their velocity and fade; the loop runs while any are left.
    val hasShavings = shavings.isNotEmpty()
    // Keyed on emptiness, the loop starts with the first shaving and is not restarted by later
    // ones.
    LaunchedEffect(hasShavings) {
        while (shavings.isNotEmpty()) {
            delay(16)
            val moved = moveSoapShavings(shavings)
            shavings.clear()
            shavings.addAll(moved)
        }
    }

    // Once every block is cut, a short transition brings the next bar in a new colour.
    val barCut = soapBarCut(blocks)
    // The effect runs once per finished bar, because newBar makes barCut false again.
    LaunchedEffect(barCut) {
        if (!barCut) return@LaunchedEffect
        isTransitioning.value = true
        SoundHelper.playSuccess()
        delay(SOAP_TRANSITION_MS)
        newBar(barNumber.value + 1)
        isTransitioning.value = false
    }

    GameScreenFrame(
        id = "soap_cutting",
        title = "SOAP SLICING 🧼",
        score = score,
        best = maxOf(currentHighScore, score),
        onBack = onBack,
        onReset = { resetGame() }
    ) {
        Text(
            text = if (isTransitioning.value) "✨ Bar done! A fresh one is coming…" else "Bar ${barNumber.value + 1} · drag across the soap to slice it",
            color = textMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = classicWhite),
            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
        ) {
            Box(modifier = Modifier.padding(16.dp), contentAlignment = Alignment.Center) {
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(SOAP_COLS.toFloat() / SOAP_ROWS)
                        .testTag("soap_cutting_play_area")
                        .pointerInput(Unit) {
                            detectSoapCuttingDrag(
                                SOAP_COLS, SOAP_ROWS, blocks, context, isTransitioning, currentScore, shavings, activeSoapColor
                            )
                        }
                ) {
                    // The same whole-pixel cells as the drag detector, so a cut lands where it is drawn.
                    val cellW = (size.width.toInt() / SOAP_COLS).toFloat()
                    // Whole-pixel cells mean a width of 601 px gives 100 px columns, leaving a 1
                    // px strip unused.
                    val cellH = (size.height.toInt() / SOAP_ROWS).toFloat()
                    val fade = if (isTransitioning.value) 0.4f else 1f
                    for (block in blocks) {
                        // A 2 px inset on each side leaves a 4 px gap between neighbouring blocks.
                        val topLeft = Offset(block.col * cellW + 2f, block.row * cellH + 2f)
                        val cellSize = Size(cellW - 4f, cellH - 4f)
                        if (block.isCut) {
                            // A cut block stays as a faint 0.15-alpha ghost, so the bar's outline
                            // remains visible.
                            drawRoundRect(block.color.copy(alpha = 0.15f), topLeft, cellSize, CornerRadius(8f))
                        } else {
                            drawRoundRect(block.color.copy(alpha = fade), topLeft, cellSize, CornerRadius(8f))
                            // This adds a highlight strip a quarter of the cell tall, inset 4 px,
                            // which fades with the bar.
                            drawRoundRect(
                                Color.White.copy(alpha = 0.35f * fade),
                                topLeft + Offset(4f, 4f),
                                Size(cellSize.width - 8f, cellSize.height / 4f),
                                CornerRadius(6f)
                            )
                        }
                    }
                    for (s in shavings) {
                        // A shaving is 14 × 6 px times its scale, so a scale of 2 gives 28 × 12.
                        // It is rotated about its own centre in canvas pixels.
                        val w = 14f * s.scale
                        val h = 6f * s.scale
                        rotate(s.rotation, pivot = Offset(s.x, s.y)) {
                            drawRoundRect(
                                s.color.copy(alpha = s.opacity),
                                Offset(s.x - w / 2, s.y - h / 2),
                                Size(w, h),
                                CornerRadius(3f)
                            )
                        }
                    }
                }
            }
        }
    }
}

// A whole bar of uncut blocks, row by row, as the drag detector indexes them (row * cols + col).
fun newSoapBar(rows: Int, cols: Int, color: Color): List<SoapBlock> =
    List(rows * cols) { SoapBlock(row = it / cols, col = it % cols, color = color) }

// A bar is done when it has blocks and all of them are cut.
fun soapBarCut(blocks: List<SoapBlock>): Boolean = blocks.isNotEmpty() && blocks.all { it.isCut }

// Moves each shaving by its velocity and fades it; shavings that have faded out are dropped.
fun moveSoapShavings(shavings: List<SoapShaving>): List<SoapShaving> =
    shavings.map { it.copy(x = it.x + it.vx, y = it.y + it.vy, opacity = it.opacity - SOAP_SHAVING_FADE) }
        .filter { it.opacity > 0f }
