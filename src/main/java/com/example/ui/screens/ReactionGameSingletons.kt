/*
 * Supplies ready-made composable lambdas for the reaction game screen: a back arrow, a reset
 * arrow, and a panel describing three rating tiers. Callers pass these vals wherever a slot lambda
 * is expected. The color values they use are read when each lambda composes.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each lambda is stored once as a val in this object, so every use gets the same instance instead
 * of a new one per call.
 */
// Named apart from the Compose compiler's own ComposableSingletons$ReactionGameScreenKt, which it
// generates for ReactionGameScreen.kt and which would clash with this one.
internal object ReactionGameSingletons {

    /**
     * The "Back" content description is what screen readers announce for this icon, since it has
     * no visible text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = textNavy
        )
    }

    /**
     * The ColumnScope receiver means this lambda can only be invoked inside a column-style slot;
     * its own inner Column then adds 14dp padding around the title and the tiers.
     */
    internal val ratingScale: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Reaction Rating scale:",
                modifier = Modifier.padding(bottom = 8.dp),
                color = textNavy,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black
            )
            // SpaceBetween only has room to spread the three tiers because fillMaxWidth gives the
            // Row the full width; the first tier sits at the start edge and the last at the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The millisecond thresholds here are display text only, and nothing in this
                // lambda compares them to a measured time.
                RatingIndicatorLight(
                    icon = "\u26a1 <200ms",
                    name = "Godlike",
                    color = accentPink,
                    bg = pastelPink
                )
                RatingIndicatorLight(
                    icon = "\uD83C\uDFC3 <300ms",
                    name = "Pro",
                    color = accentBlue,
                    bg = pastelBlue
                )
                RatingIndicatorLight(
                    icon = "\uD83D\uDC22 >300ms",
                    name = "Casual",
                    color = textMuted,
                    bg = Color(0xFFF1F5F9)
                )
            }
        }
    }

    /**
     * Uses the same accentPink as the top tier, with "Reset" as its spoken label.
     */
    internal val resetIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Reset",
            tint = accentPink
        )
    }
}
