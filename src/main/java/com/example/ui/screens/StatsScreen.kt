/*
 * Builds the stats page: an overall card with total matches and playtime from the view model, then
 * one card per arcade game that has been played or has a best score. High scores are collected as
 * state, so a new score redraws the page. Play counts and times are read from view model getters
 * during composition. HubPage supplies the scrolling frame, and StatsCard the card around each
 * group of lines.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.GameViewModel

/** Seconds as "Xm Ys". */
private fun formatPlaytime(seconds: Long): String = "${seconds / 60}m ${seconds % 60}s"

@Composable
fun StatsScreen(viewModel: GameViewModel, onBack: () -> Unit) {
    // A new high-score list triggers recomposition, which also rereads the play counts and
    // playtimes below.
    val highScores by viewModel.highScores.collectAsState()
    HubPage("stats", "📊 STATS", onBack) {
        StatsCard {
            Text("Matches played: ${viewModel.getTotalPlayedOverall()}", fontWeight = FontWeight.Bold, modifier = Modifier.testTag("stats_total_played"))
            Text("Total playtime: ${formatPlaytime(viewModel.getTotalPlaytimeOverall())}", fontWeight = FontWeight.Bold, modifier = Modifier.testTag("stats_total_playtime"))
        }
        // Cards appear in arcadeGames order.
        arcadeGames.forEach { game ->
            val plays = viewModel.getGamePlayCount(game.id)
            // A game with no stored score shows Best 0.
            val best = highScores.find { it.gameId == game.id }?.score ?: 0
            // Games never played and without a score get no card; a score with no recorded play
            // still shows one.
            if (plays > 0 || best > 0) {
                StatsCard(Modifier.testTag("stats_game_${game.id}")) {
                    Text("${game.emoji} ${game.title}", fontWeight = FontWeight.Black)
                    Row {
                        Text("Played: $plays", fontSize = 12.sp)
                        Spacer(Modifier.width(12.dp))
                        // 125 seconds prints as 2m 5s; minutes are not rolled into hours.
                        Text("Time: ${formatPlaytime(viewModel.getGamePlaytime(game.id))}", fontSize = 12.sp)
                        Spacer(Modifier.width(12.dp))
                        Text("Best: $best", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}

/** The page Stats and Settings share: a scrolling column tagged "<id>_root" under a back button and title. */
@Composable
internal fun HubPage(id: String, title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    // verticalScroll comes before padding, so the 20 dp padding scrolls with the content, and the
    // test tag covers the whole scrolling column. The system-bar paddings keep the content off the
    // status and navigation bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("${id}_root"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back button is tagged "<id>_back_button".
            IconButton(onClick = onBack, modifier = Modifier.testTag("${id}_back_button")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.onBackground)
            }
            Text(title, color = colors.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        // content runs in ColumnScope below the title row, with 12 dp between items.
        content()
    }
}

@Composable
private fun StatsCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first, and fillMaxWidth is always added after it.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.onSurface)
    ) {
        // Items inside a card are 4 dp apart.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}
