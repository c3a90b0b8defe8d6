package com.example.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AsmrCleanupScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun wipingEverySpotCleanScoresFourEachAndBringsADustierLevel() {
        val saved = mutableListOf<Int>()
        rule.setContent { AsmrCleanupScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.onNodeWithText("Level 1 · 8 dust spots left").assertExists()
        // Quick sweeps, row by row, until the surface is clean: each is shorter than the
        // transition, so only level 1 is wiped.
        var i = 0
        while (rule.onAllNodesWithText("✨ Spotless! More dust is settling…").fetchSemanticsNodes().isEmpty()) {
            // 28 sweeps are four passes over the seven rows; needing more would mean sweeping no
            // longer cleans the surface.
            assertTrue(i < 28)
            rule.onNodeWithTag("asmr_cleanup_play_area").performTouchInput {
                // Row i % 7 is swept along its middle, so for i = 3 the line lies at 3.5 / 7 of
                // the height.
                val y = height * (i % 7 + 0.5f) / 7
                swipe(Offset(0f, y), Offset(width.toFloat(), y), 100)
            }
            i++
        }
        // From here time moves only when the test advances it, so the transition cannot finish
        // before the score and message are read.
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(16)
        // The value sits beside the "SCORE" label as the second child of their shared parent.
        rule.onNodeWithText("SCORE").onParent().onChildAt(1).assertTextEquals("32")
        assertEquals(32, saved.last())
        rule.onNodeWithText("✨ Spotless! More dust is settling…").assertExists()
        rule.mainClock.advanceTimeBy(ASMR_TRANSITION_MS)
        rule.onNodeWithText("Level 2 · 12 dust spots left").assertExists()
    }

    @Test fun eachLevelHasMoreAndThickerDustInsideTheCanvas() {
        val random = Random(3)
        val one = newAsmrDust(1, random)
        val two = newAsmrDust(2, random)
        assertEquals(listOf(8, 12), listOf(one.size, two.size))
        // Level 2 dust is all one opacity, and it is thicker than every level 1 spot.
        assertTrue(one.all { it.opacity < two[0].opacity } && two.all { it.opacity == two[0].opacity })
        assertTrue((one + two).all { it.x in 0f..1f && it.y in 0f..1f })
        // By level 9 the opacity has reached 1.
        assertEquals(1f, newAsmrDust(9, random)[0].opacity)
    }

    @Test fun theSurfaceIsCleanWhenEverySpotIsAtOrBelowTheThreshold() {
        val spots = List(3) { DustSpot(it, 0.5f, 0.5f, ASMR_CLEAN_OPACITY) }
        assertTrue(asmrSurfaceClean(spots))
        // One spot at 0.06 lies above ASMR_CLEAN_OPACITY, so it keeps the surface dirty.
        assertEquals(false, asmrSurfaceClean(spots + DustSpot(3, 0.5f, 0.5f, 0.06f)))
    }
}
