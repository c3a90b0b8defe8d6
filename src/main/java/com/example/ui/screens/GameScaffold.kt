/*
 * Provides the layout shared by game screens: a frame with a back and reset header, SCORE and BEST
 * badges, and a slot for the game, plus the start / game-over card. Test tags are built from the
 * id each screen passes, so each screen's controls get distinct tags. The content slot runs inside
 * the frame's Column as a ColumnScope extension, which lets a game give its play area weight(1f)
 * to take the leftover height.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The frame every newer game screen shares: the pastel root tagged "<id>_root", a header with
 * the back control ("<id>_back_button"), the title and the reset control ("<id>_reset_button"),
 * then a card with the SCORE and BEST badges, then the game's own content.
 */
@Composable
fun GameScreenFrame(
    id: String,
    title: String,
    score: Int,
    best: Int,
    onBack: () -> Unit,
    onReset: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The background is applied before the inset padding, so the pastel colour also fills behind
    // the status and navigation bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pastelBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("${id}_root")
    ) {
        // All children, including the game content, are centred horizontally.
        Column(
            modifier = Modifier.fillMaxSize().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // SpaceBetween with two 44 dp buttons on the sides leaves the title centred.
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                HeaderButton("${id}_back_button", onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textNavy)
                }
                Text(text = title, color = textNavy, fontSize = 18.sp, fontWeight = FontWeight.Black)
                HeaderButton("${id}_reset_button", onReset) {
                    Icon(Icons.Default.Refresh, contentDescription = "Reset", tint = textNavy)
                }
            }
            // The frame does not compute its badge values; each game decides what score and best
            // to show.
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = classicWhite),
                border = BorderStroke(1.dp, Color(0xFFE2E8F0))
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ScoreItemLight("SCORE", score, accentBlue, pastelBlue)
                    ScoreItemLight("BEST", best, accentPurple, pastelPurple)
                }
            }
            // Called last, so the game's content always sits below the header and the score card
            // and can weight itself into the remaining height.
            content()
        }
    }
}

/**
 * The tag is applied first. clip comes before background, so the white fill takes the rounded
 * corners, and the border repeats the same 12.dp shape.
 */
@Composable
private fun HeaderButton(tag: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .testTag(tag)
            .size(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(classicWhite)
            .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(12.dp)),
        content = icon
    )
}

/**
 * The start / game-over card of a game with rounds: a headline, a line of text and a play
 * button tagged "<id>_play_button".
 */
@Composable
fun StartCard(id: String, headline: String, message: String, buttonText: String, onPlay: () -> Unit) {
    // The card fills the width of whatever container the game places it in.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = classicWhite),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
    ) {
        // The 24.dp padding sits inside the card, so the text never touches its border.
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(headline, color = textNavy, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            // Centred text keeps long multi-line messages balanced under the headline.
            Text(message, color = textMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            // Only this button starts a round from the card; its tag is <id>_play_button.
            Button(
                onClick = onPlay,
                modifier = Modifier.testTag("${id}_play_button"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentBlue, contentColor = classicWhite)
            ) {
                Text(buttonText, fontWeight = FontWeight.Bold)
            }
        }
    }
}
