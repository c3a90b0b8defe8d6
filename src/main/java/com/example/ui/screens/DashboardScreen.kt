/*
 * Builds the hub's home screen from four view-model flows: high scores, the search text,
 * favourites and recently played ids. Each flow is collected as Compose state, so any emission
 * recomposes the screen. The favourites and recent rows and the full game list are all derived
 * from arcadeGames on each recomposition. Every way of opening a game goes through one local
 * helper, which records the start before it navigates. Each game card shows its best score, looked
 * up by game id.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.GameViewModel
import com.example.viewmodel.Screen

/**
 * Every game of the hub. The id is the gameId MainActivity saves the game's score under and the
 * title the display name it saves with it.
 */
val arcadeGames = listOf(
    ArcadeGame("tic_tac_toe", "Tic Tac Toe", "❌", Screen.TicTacToe),
    ArcadeGame("chicken_cross", "Chicken Cross", "🐔", Screen.ChickenCross),
    ArcadeGame("reaction_game", "Reaction Speed", "⚡", Screen.ReactionGame),
    ArcadeGame("memory_match", "Memory Match", "🧠", Screen.MemoryMatch),
    ArcadeGame("snake", "Snake", "🐍", Screen.Snake),
    ArcadeGame("flappy", "Flappy Bird", "🐦", Screen.Flappy),
    ArcadeGame("rps", "Rock Paper Scissors", "✊", Screen.Rps),
    ArcadeGame("num_guess", "Number Guessing", "🔢", Screen.NumGuess),
    ArcadeGame("color_match", "Color Match", "🎨", Screen.ColorMatch),
    ArcadeGame("runner", "Endless Runner", "🏃", Screen.Runner),
    ArcadeGame("balloon", "Balloon Pop", "🎈", Screen.Balloon),
    ArcadeGame("dodge", "Dodge Blocks", "🧱", Screen.Dodge),
    ArcadeGame("maze", "Maze Escape", "🌀", Screen.Maze),
    ArcadeGame("simon", "Simon Says", "🔴", Screen.Simon),
    ArcadeGame("mole", "Whack-A-Mole", "🔨", Screen.Mole),
    ArcadeGame("stack", "Stack Tower", "🏗️", Screen.Stack),
    ArcadeGame("type", "Fast Typing", "⌨️", Screen.Type),
    ArcadeGame("coin", "Coin Collector", "🪙", Screen.Coin),
    ArcadeGame("moving", "Tap Target", "🎯", Screen.Moving),
    ArcadeGame("math_rush", "Quick Math", "➗", Screen.MathRush),
    ArcadeGame("space_blaster", "Space Blaster", "🚀", Screen.SpaceBlaster),
    ArcadeGame("laser_dodge", "Laser Dodge", "🔦", Screen.LaserDodge),
    ArcadeGame("soap_cutting", "Soap Slicing", "🧼", Screen.SoapCutting),
    ArcadeGame("asmr_cleanup", "ASMR Cleanup", "🧹", Screen.AsmrCleanup),
    ArcadeGame("bubble_shooter", "Bubble Shooter", "🫧", Screen.BubbleShooter),
    ArcadeGame("chess", "Chess Champ", "♟️", Screen.Chess),
    ArcadeGame("ludo", "Classic Ludo", "🎲", Screen.Ludo)
)

/**
 * Holds no state of its own; everything shown comes from the collected flows, and every user
 * action goes back to viewModel.
 */
@Composable
fun DashboardScreen(viewModel: GameViewModel) {
    // Each delegated value is read during composition, so a new emission on any of these flows
    // redraws the whole screen.
    val highScores by viewModel.highScores.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val recentlyPlayed by viewModel.recentlyPlayed.collectAsState()
    val colors = MaterialTheme.colorScheme

    // The favourites chips, recent chips and game cards all open games through here, so the start
    // is always tracked under game.id before the screen is switched.
    fun open(game: ArcadeGame) {
        viewModel.trackGameStart(game.id)
        viewModel.navigateTo(game.screen)
    }

    // The whole page scrolls as one column, so all 27 games are composed at once rather than
    // lazily. The background comes before the inset padding so it also fills behind the system
    // bars. The 20.dp padding comes after verticalScroll, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("dashboard_root"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The weighted Spacer takes all spare width, which pushes the two icon buttons to the
        // right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🕹️ ARCADE HUB", color = colors.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { viewModel.navigateTo(Screen.Stats) }, modifier = Modifier.testTag("dashboard_stats_button")) {
                Icon(Icons.Default.Info, contentDescription = "Stats", tint = colors.primary)
            }
            IconButton(onClick = { viewModel.navigateTo(Screen.Settings) }, modifier = Modifier.testTag("dashboard_settings_button")) {
                Icon(Icons.Default.Settings, contentDescription = "Settings", tint = colors.primary)
            }
        }
        // Each keystroke goes to the view model; the field only shows the new text once
        // searchQuery emits it back as query.
        OutlinedTextField(
            value = query,
            onValueChange = viewModel::updateSearchQuery,
            modifier = Modifier.fillMaxWidth().testTag("dashboard_search"),
            placeholder = { Text("Search games") },
            singleLine = true
        )
        // Keeps the order of arcadeGames, not the order games were favourited. A favourite id with
        // no matching game is silently skipped.
        val favoriteGames = arcadeGames.filter { it.id in favorites }
        // The row and its heading are left out entirely while there are no favourites.
        if (favoriteGames.isNotEmpty()) {
            GameRow("⭐ FAVOURITES", "favorites", favoriteGames, ::open)
        }
        // Keeps the order of recentlyPlayed. mapNotNull drops any id that matches no game in
        // arcadeGames.
        val recentGames = recentlyPlayed.mapNotNull { id -> arcadeGames.find { it.id == id } }
        if (recentGames.isNotEmpty()) {
            GameRow("🕒 RECENTLY PLAYED", "recent", recentGames, ::open)
        }
        Text("ALL GAMES", color = colors.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Black)
        // A case-insensitive substring match on the title only, never the id. The query is
        // trimmed, so "  snake " matches "Snake". An empty or all-space query matches every game,
        // because every title contains "".
        val shown = arcadeGames.filter { it.title.contains(query.trim(), ignoreCase = true) }
        // Only shown when the query matches no title; the ALL GAMES heading stays above it.
        if (shown.isEmpty()) {
            Text("No games found", color = colors.onSurfaceVariant, modifier = Modifier.testTag("dashboard_empty"))
        }
        // Best is the score of the first high-score entry whose gameId equals the game's id. It is
        // 0 when that game has no entry yet.
        shown.forEach { game ->
            val best = highScores.find { it.gameId == game.id }?.score ?: 0
            val isFavorite = game.id in favorites
            // The whole card opens the game. Its tag and the best_ and favorite_ tags below are
            // all keyed by the game id.
            Card(
                modifier = Modifier.fillMaxWidth().clickable { open(game) }.testTag("game_${game.id}"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surface, contentColor = colors.onSurface)
            ) {
                // The weighted Column takes the width left between the emoji and the heart, so
                // long titles don't push the heart off the card.
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(game.emoji, fontSize = 26.sp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(game.title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        Text("Best: $best", color = colors.primary, fontSize = 12.sp, modifier = Modifier.testTag("best_${game.id}"))
                    }
                    // The heart's filled/outlined look and its description follow isFavorite,
                    // which changes only after the favorites flow emits the toggled set.
                    IconButton(onClick = { viewModel.toggleFavorite(game.id) }, modifier = Modifier.testTag("favorite_${game.id}")) {
                        Icon(
                            if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = if (isFavorite) "Remove favourite" else "Add favourite",
                            tint = if (isFavorite) accentPink else colors.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

/** A titled row of small game chips, each tagged "<tagPrefix>_<id>". */
@Composable
private fun GameRow(title: String, tagPrefix: String, games: List<ArcadeGame>, onOpen: (ArcadeGame) -> Unit) {
    // Emits a heading and then a row straight into the caller's Column, so both get the caller's
    // 12.dp spacing.
    val colors = MaterialTheme.colorScheme
    Text(title, color = colors.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Black)
    // The row scrolls sideways on its own, so any number of chips fits. Its tag is
    // dashboard_<tagPrefix>.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).testTag("dashboard_$tagPrefix"),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Each chip has a fixed 96 by 84 dp size, so every chip matches regardless of title
        // length.
        games.forEach { game ->
            Card(
                modifier = Modifier.size(width = 96.dp, height = 84.dp).clickable { onOpen(game) }.testTag("${tagPrefix}_${game.id}"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surfaceVariant, contentColor = colors.onSurfaceVariant)
            ) {
                // A chip shows only the emoji and the title; it has no best score or favourite
                // control.
                Column(Modifier.fillMaxSize().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(game.emoji, fontSize = 24.sp)
                    // Long titles are cut to one line with an ellipsis to fit the fixed chip
                    // width.
                    Text(game.title, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
