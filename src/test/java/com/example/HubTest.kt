/*
 * Drives MainActivity end to end through Compose test tags. Each test waits for the dashboard,
 * opens games or the stats and settings screens, and checks what the UI shows or what a
 * GameViewModel reports. The order-0 rule clears the database and view model factory singletons
 * before the order-1 compose rule starts the activity, so each test begins with no stored data.
 * Helpers poll for a tag with a 30 s limit rather than asserting once, because screens appear
 * after the splash and after data loads. Persistence is checked by building a second GameViewModel
 * on the same application and reading its state.
 */
package com.example

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.viewmodel.GameViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** The hub as the app starts: MainActivity, its splash, Dashboard, Stats and Settings. */
@RunWith(AndroidJUnit4::class)
class HubTest {
    /**
     * Order 0 makes this run before the activity rule launches MainActivity; with the order
     * reversed, the activity would open the database left from an earlier test.
     */
    @get:Rule(order = 0) val freshDatabase = object : ExternalResource() {
        override fun before() = resetSingletons()
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on each use from the activity's provider, so it returns the same GameViewModel the
     * screens use rather than a new one.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]

    /**
     * Uses onAllNodes and fetchSemanticsNodes so an absent tag gives false instead of failing, as
     * onNodeWithTag would.
     */
    private fun shows(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(tag: String) = rule.waitUntil(30_000) { shows(tag) }

    /**
     * Scrolls first because the tagged item may sit off screen in a scrolling list, where a click
     * would not reach it.
     */
    private fun open(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    private fun click(tag: String) = rule.onNodeWithTag(tag).performClick()

    /**
     * The dashboard can be present while the splash still covers it, so this waits for both
     * conditions: dashboard shown and splash gone.
     */
    private fun openDashboard() {
        waitFor("dashboard_root")
        rule.waitUntil(30_000) { !shows("splash_root") }
    }

    @Test fun openingAGameCountsAPlayAndPutsItFirstInRecentlyPlayed() {
        openDashboard()
        open("game_memory_match")
        waitFor("memory_match_root")
        rule.onNodeWithTag("memory_back_button").performClick()
        openDashboard()
        open("game_tic_tac_toe")
        waitFor("tic_tac_toe_root")
        rule.onNodeWithTag("ttt_back_button").performClick()
        waitFor("dashboard_recent")
        // After memory match and then tic tac toe, the most recent play must be the first child of
        // the recent row.
        rule.onNodeWithTag("dashboard_recent").onChildren().onFirst().assert(hasTestTag("recent_tic_tac_toe"))
        click("dashboard_stats_button")
        waitFor("stats_game_tic_tac_toe")
        // Plays are counted per game, one for tic tac toe, while the total sums both opened games
        // to 2.
        rule.onNodeWithTag("stats_game_tic_tac_toe").assert(hasAnyDescendant(hasText("Played: 1")))
        rule.onNodeWithTag("stats_total_played").assertTextContains("Matches played: 2")
    }

    @Test fun searchFiltersByTitleAndSaysWhenNothingMatches() {
        openDashboard()
        // Mixed-case input checks that the filter ignores case.
        rule.onNodeWithTag("dashboard_search").performTextInput("fLaPpY")
        rule.waitForIdle()
        assertTrue(shows("game_flappy"))
        assertTrue(!shows("game_snake"))
        rule.onNodeWithTag("dashboard_search").performTextReplacement("no such game")
        waitFor("dashboard_empty")
    }

    @Test fun favouriteIsShownInItsRowAndSurvivesANewViewModel() {
        openDashboard()
        open("favorite_maze")
        waitFor("favorites_maze")
        // A fresh GameViewModel reads favorites from storage, so finding "maze" there shows the
        // click was saved and not only held in memory.
        assertEquals(setOf("maze"), GameViewModel(rule.activity.application).favorites.value)
    }

    @Test fun darkModeSwitchPersists() {
        openDashboard()
        click("dashboard_settings_button")
        waitFor("settings_dark_mode_switch")
        click("settings_dark_mode_switch")
        assertTrue(GameViewModel(rule.activity.application).darkModeEnabled.value)
    }

    @Test fun resetAllDataEmptiesTheScoresOnStats() {
        openDashboard()
        viewModel.saveHighScore("snake", "Snake", 7)
        // The save is asynchronous, so stats is opened only once the flow holds the score and its
        // row can be checked.
        rule.waitUntil(30_000) { viewModel.highScores.value.isNotEmpty() }
        click("dashboard_stats_button")
        waitFor("stats_game_snake")
        click("stats_back_button")
        openDashboard()
        click("dashboard_settings_button")
        waitFor("settings_reset_button")
        click("settings_reset_button")
        // Reset asks for confirmation; without this click nothing is cleared.
        rule.onNodeWithTag("settings_reset_confirm").performClick()
        rule.waitUntil(30_000) { viewModel.highScores.value.isEmpty() }
        click("settings_back_button")
        openDashboard()
        click("dashboard_stats_button")
        waitFor("stats_root")
        // stats_root is awaited first so the absence check runs on a loaded stats screen.
        assertTrue(!shows("stats_game_snake"))
    }
}
