/*
 * Turns drag positions on the canvas into soap-grid cuts. Each drag event is mapped to a grid
 * cell, and an uncut block there is marked cut once. The cut adds 2 points, plays a tick with a 10
 * ms vibration and adds four shavings. Nothing happens while isTransitioning is true, and blocks
 * must be stored row by row, gridCols per row.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.utils.SoundHelper
import kotlin.random.Random

/**
 * Slice the soap blocks via drag on the gesture-detecting Canvas.
 *
 * Declared as an extension on [PointerInputScope] so that `size` is accessible.
 */
suspend fun PointerInputScope.detectSoapCuttingDrag(
    gridCols: Int,
    gridRows: Int,
    blocks: SnapshotStateList<SoapBlock>,
    context: Context,
    isTransitioning: MutableState<Boolean>,
    currentScore: MutableState<Int>,
    shavings: SnapshotStateList<SoapShaving>,
    activeSoapColor: MutableState<Color>
) {
    // The lambda runs on every drag movement, so one swipe can cut many cells; each block is cut
    // only once because cut blocks are skipped.
    detectDragGestures { change, _ ->
        if (isTransitioning.value) return@detectDragGestures
        val touchPos = change.position
        val bw = size.width
        val bh = size.height
        val cellW = bw / gridCols
        val cellH = bh / gridRows
        // Truncation picks the cell: x=250 with cellW=100 gives col 2. Because size is integer,
        // cellW is integer division.
        val col = (touchPos.x / cellW).toInt()
        val row = (touchPos.y / cellH).toInt()

        // Touches past the edge, or in leftover pixels from that division, are ignored.
        if (col in 0 until gridCols && row in 0 until gridRows) {
            // Row-major index: row 1, col 2 in a 4-column grid gives 6.
            val idx = row * gridCols + col
            if (idx in blocks.indices && !blocks[idx].isCut) {
                blocks[idx] = blocks[idx].copy(isCut = true)
                currentScore.value += 2

                // Play tiny soap slicing knife cuts
                SoundHelper.playTick()
                SoundHelper.vibrate(context, 10)

                // Spawn 4 particle fragments
                val cx = col * cellW + cellW / 2
                val cy = row * cellH + cellH / 2
                repeat(4) {
                    shavings.add(
                        SoapShaving(
                            x = cx.toFloat() + Random.nextFloat() * 16f - 8f,
                            y = cy.toFloat() + Random.nextFloat() * 12f - 6f,
                            vx = Random.nextFloat() * 6f - 3f,
                            vy = -Random.nextFloat() * 4f - 2f, // fly upwards
                            color = activeSoapColor.value,
                            rotation = Random.nextFloat() * 360f,
                            scale = Random.nextFloat() * 0.4f + 0.7f
                        )
                    )
                }
            }
        }
    }
}
