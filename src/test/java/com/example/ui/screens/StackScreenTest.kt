/*
 * Tests the stacking game through its screen and through cutStackBlock and slideStackBlock.
 * StackBlock holds a left edge and a width, as the cut results show. The screen test taps soon
 * after each block appears so every block overhangs, and the tower shrinks until a block misses.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StackScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun dropsUntilABlockMisses() {
        val saved = mutableListOf<Int>()
        rule.setContent { StackScreen(currentHighScore = 0, onSaveHighScore = { saved += it }, onBack = {}) }
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("stack_play_button").performClick()
        rule.mainClock.advanceTimeBy(16)
        // Blocks enter at the left and drop early, so they shrink until one misses.
        repeat(10) {
            if (rule.onAllNodesWithTag("stack_play_button").fetchSemanticsNodes().isEmpty()) {
                rule.mainClock.advanceTimeBy(160)
                rule.onNodeWithTag("stack_play_area").performClick()
                rule.mainClock.advanceTimeBy(16)
                // After the first drop, the text 1 appears in exactly two nodes.
                if (it == 0) rule.onAllNodesWithText("1").assertCountEquals(2)
            }
        }
        rule.onNodeWithText("TOWER TOPPLED 💥").assertExists()
        rule.onNodeWithText("Score: ${saved.last()}", substring = true).assertExists()
        // saved reads 1, 2, … n: one save for each placed block as the score climbs.
        assertEquals((1..saved.last()).toList(), saved)
    }

    @Test fun theOverhangIsCutAndAMissIsNull() {
        val top = StackBlock(0.25f, 0.5f)
        // [0.125, 0.625] overlaps [0.25, 0.75] on [0.25, 0.625], so the kept block starts at 0.25
        // with width 0.375.
        assertEquals(StackBlock(0.25f, 0.375f), cutStackBlock(StackBlock(0.125f, 0.5f), top))
        assertEquals(StackBlock(0.5f, 0.25f), cutStackBlock(StackBlock(0.5f, 0.5f), top))
        // Blocks that only touch the top block's edge, at 0.75 or at 0.25, count as misses.
        assertNull(cutStackBlock(StackBlock(0.75f, 0.25f), top))
        assertNull(cutStackBlock(StackBlock(0f, 0.25f), top))
    }

    @Test fun theSlidingBlockTurnsAtEitherSide() {
        // 0.495 + 0.01 would put the right edge at 1.005, so the block stops at 0.5 and the
        // direction flips; on the left, 0.005 − 0.01 stops at 0 and flips too.
        assertEquals(StackBlock(0.5f, 0.5f) to -0.01f, slideStackBlock(StackBlock(0.495f, 0.5f), 0.01f))
        assertEquals(StackBlock(0f, 0.5f) to 0.01f, slideStackBlock(StackBlock(0.005f, 0.5f), -0.01f))
    }
}
