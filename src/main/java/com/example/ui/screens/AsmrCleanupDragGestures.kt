package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.utils.SoundHelper
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Scratch the dust via drag on the gesture-detecting Canvas.
 *
 * Declared as an extension on [PointerInputScope] so that `size` is accessible.
 */
suspend fun PointerInputScope.detectAsmrCleanupDrag(
    dustSpots: SnapshotStateList<DustSpot>,
    context: Context,
    isTransitioning: MutableState<Boolean>,
    currentScore: MutableState<Int>
) {
    detectDragGestures { change, _ ->
        if (isTransitioning.value) return@detectDragGestures
        val touchPos = change.position
        val bw = size.width
        val bh = size.height

        // For each dust spot, check if the drag impacts it. Wipe a radius of 120px.
        for (i in dustSpots.indices) {
            val spot = dustSpots[i]
            // Spot coordinates are fractions of the canvas, scaled here to pixels.
            val pointX = spot.x * bw
            val pointY = spot.y * bh
            val distance = sqrt((touchPos.x - pointX).pow(2) + (touchPos.y - pointY).pow(2))
            // Each drag event within 120 px takes 0.25 off, so a spot at opacity 1 clears after
            // four events (0.75, 0.5, 0.25, 0). A spot at 0.05 or below is skipped and earns
            // nothing.
            if (distance < 120f && spot.opacity > 0.05f) {
                // Fade the dust spot out by 0.25 alpha
                dustSpots[i] = spot.copy(opacity = (spot.opacity - 0.25f).coerceAtLeast(0f))
                currentScore.value += 1 // Award points for wipe work

                // Play randomized cleaning tick to feedback scratching sounds
                if (Random.nextFloat() < 0.20f) {
                    SoundHelper.playTick()
                    SoundHelper.vibrate(context, 15)
                }
            }
        }
    }
}
