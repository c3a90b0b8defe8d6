/*
 * Tests the soap cutting game through its screen and through its bar, completion and shaving
 * helpers. The screen test swipes once across the middle of each row of the play area, then steps
 * the clock by hand. It checks the score, the save and the done message, and after
 * SOAP_TRANSITION_MS the second bar.
 */
package com.example.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SoapCuttingScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun slicingTheWholeBarScoresTwoABlockAndBringsANewBar() {
        val saved = mutableListOf<Int>()
        rule.setContent { SoapCuttingScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        for (row in 0 until SOAP_ROWS) rule.onNodeWithTag("soap_cutting_play_area").performTouchInput {
            // Row r is swiped at its vertical centre, height × (r + 0.5) / SOAP_ROWS, from 1 px
            // inside the left edge to 1 px inside the right, over 600 ms.
            val y = height * (row + 0.5f) / SOAP_ROWS
            swipe(Offset(1f, y), Offset(width - 1f, y), 600)
        }
        // The swipes run with the clock advancing on its own; manual stepping begins only
        // afterwards so the transition can be timed exactly.
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(16)
        // At two points per block, a score of 48 means 24 blocks were cut.
        rule.onNodeWithText("SCORE").onParent().onChildAt(1).assertTextEquals("48")
        assertEquals(48, saved.last())
        rule.onNodeWithText("✨ Bar done! A fresh one is coming…").assertExists()
        // Advancing exactly SOAP_TRANSITION_MS is enough to bring up the second bar.
        rule.mainClock.advanceTimeBy(SOAP_TRANSITION_MS)
        rule.onNodeWithText("Bar 2", substring = true).assertExists()
    }

    @Test fun aBarIsLaidRowByRowAndIsDoneOnlyWhenEveryBlockIsCut() {
        val bar = newSoapBar(2, 3, Color.Red)
        // Blocks are laid out row by row: every column of row 0 comes before row 1.
        assertEquals(listOf(0 to 0, 0 to 1, 0 to 2, 1 to 0, 1 to 1, 1 to 2), bar.map { it.row to it.col })
        // With every block except index 4 cut, the bar is not done; an empty list also counts as
        // not done.
        assertEquals(false, soapBarCut(bar.mapIndexed { i, b -> b.copy(isCut = i != 4) }))
        assertEquals(true, soapBarCut(bar.map { it.copy(isCut = true) }))
        assertEquals(false, soapBarCut(emptyList()))
    }

    @Test fun shavingsMoveByTheirVelocityAndFadeOut() {
        val s = SoapShaving(10f, 20f, 2f, -3f, Color.Red, 0f, 1f, opacity = 0.5f)
        // A shaving moves by its velocity, (10, 20) plus (2, -3) giving (12, 17), and loses
        // SOAP_SHAVING_FADE opacity; one that starts with exactly that opacity is dropped from the
        // list.
        assertEquals(listOf(s.copy(x = 12f, y = 17f, opacity = 0.5f - SOAP_SHAVING_FADE)), moveSoapShavings(listOf(s, s.copy(opacity = SOAP_SHAVING_FADE))))
    }
}
