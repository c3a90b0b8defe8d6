/*
 * Runs a cleaning game on a canvas. Each level scatters dust spots at random fractions of the
 * canvas. Once every spot's opacity is at or below ASMR_CLEAN_OPACITY, a short pause loads the
 * next level with more and thicker dust. The level, spot list, transition flag and score are
 * remembered state. The canvas drag handler is handed the list, flag and score, so the clean
 * check, the spots-left count and the drawing all follow whatever it changes.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.utils.SoundHelper
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Pause in milliseconds between a level being cleaned and the next one appearing; the status line
 * shows the transition message meanwhile.
 */
const val ASMR_TRANSITION_MS = 800L
/**
 * Used by both the spots-left count and the clean check, but drawing only skips spots at 0 or
 * below, so a spot at 0.03 still shows faintly yet already counts as clean.
 */
const val ASMR_CLEAN_OPACITY = 0.05f

@Composable
fun AsmrCleanupScreen(
    currentHighScore: Int,
    onSaveHighScore: (Int) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val level = remember { mutableStateOf(1) }
    // A snapshot list, so clearing and refilling it in place recomposes the canvas; level 1 starts
    // with 8 spots.
    val dustSpots = remember { mutableStateListOf<DustSpot>().apply { addAll(newAsmrDust(1)) } }
    val isTransitioning = remember { mutableStateOf(false) }
    val currentScore = remember { mutableStateOf(0) }
    // Read into a local so the save effect below restarts on each new score value.
    val score = currentScore.value

    // Swaps the contents rather than the list itself, because pointerInput(Unit) hands this same
    // list object to the drag handler once and never re-runs.
    fun newLevel(number: Int) {
        level.value = number
        dustSpots.clear()
        dustSpots.addAll(newAsmrDust(number))
    }

    fun resetGame() {
        SoundHelper.playClick()
        currentScore.value = 0
        isTransitioning.value = false
        newLevel(1)
    }

    // Save a new best as soon as it is beaten.
    LaunchedEffect(score) {
        // Only a positive score that beats the stored best is saved, so a reset to 0 never
        // triggers a save.
        if (score > currentHighScore && score > 0) onSaveHighScore(score)
    }

    // Once the surface is clean, a short transition brings the next, dustier level.
    val clean = asmrSurfaceClean(dustSpots)
    // Keyed on clean, so it restarts whenever the flag flips; if a reset dirties the surface
    // during the delay, the effect is cancelled and the pending level change never runs.
    LaunchedEffect(clean) {
        if (!clean) return@LaunchedEffect
        isTransitioning.value = true
        SoundHelper.playSuccess()
        delay(ASMR_TRANSITION_MS)
        newLevel(level.value + 1)
        isTransitioning.value = false
    }

    val dustLeft = dustSpots.count { it.opacity > ASMR_CLEAN_OPACITY }

    GameScreenFrame(
        id = "asmr_cleanup",
        title = "ASMR CLEANUP ✨",
        score = score,
        best = maxOf(currentHighScore, score),
        onBack = onBack,
        onReset = { resetGame() }
    ) {
        Text(
            text = if (isTransitioning.value) "✨ Spotless! More dust is settling…" else "Level ${level.value} · $dustLeft dust spots left",
            color = textMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = pastelBlue),
            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.8f)
                    .testTag("asmr_cleanup_play_area")
                    .pointerInput(Unit) {
                        detectAsmrCleanupDrag(dustSpots, context, isTransitioning, currentScore)
                    }
            ) {
                // A little shine on the glass, then the dust on top of it.
                drawLine(
                    Color.White.copy(alpha = 0.7f),
                    Offset(size.width * 0.1f, size.height * 0.3f),
                    Offset(size.width * 0.3f, size.height * 0.1f),
                    strokeWidth = 10f
                )
                // Spot radius is 7% of the canvas's shorter side, so a 400 × 500 canvas gives 28
                // px.
                val radius = size.minDimension * 0.07f
                for (spot in dustSpots) {
                    if (spot.opacity <= 0f) continue
                    val center = Offset(spot.x * size.width, spot.y * size.height)
                    drawCircle(Color(0xFF78716C).copy(alpha = spot.opacity), radius, center)
                    // A smaller, darker speck offset up and to the right inside each spot, fading
                    // with it at 60% of its opacity.
                    drawCircle(Color(0xFF57534E).copy(alpha = spot.opacity * 0.6f), radius * 0.45f, center + Offset(radius * 0.3f, -radius * 0.2f))
                }
            }
        }
    }
}

// The dust of a level, placed as fractions of the canvas: each level has four more spots than the
// last, and thicker ones (opacity 0.8 at level 1, up to 1).
fun newAsmrDust(level: Int, random: Random = Random): List<DustSpot> =
    List(4 + 4 * level) {
        // x and y fall in 0.08–0.92, so no spot sits on the edge. Opacity is 0.8 at level 1, 0.9
        // at level 2 and capped at 1 from level 3, while the count grows 8, 12, 16 and so on.
        DustSpot(
            idx = it,
            x = 0.08f + random.nextFloat() * 0.84f,
            y = 0.08f + random.nextFloat() * 0.84f,
            opacity = (0.7f + 0.1f * level).coerceAtMost(1f)
        )
    }

// The surface is clean when every spot is at or below 0.05 opacity.
fun asmrSurfaceClean(spots: List<DustSpot>): Boolean = spots.all { it.opacity <= ASMR_CLEAN_OPACITY }
