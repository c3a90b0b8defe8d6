/*
 * Shows a centred emoji and the app name string on the theme background, then calls the latest
 * onFinished passed in after 1.5 s.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.R
import kotlinx.coroutines.delay

/** The app's name and logo for a moment; then onFinished, once. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // rememberUpdatedState lets the one-shot effect call whatever onFinished the latest
    // recomposition supplied, not the one captured when the effect started.
    val finish by rememberUpdatedState(onFinished)
    // Keyed on Unit, the delay starts once when the splash enters the composition. Leaving earlier
    // cancels it, and onFinished is then not called.
    LaunchedEffect(Unit) {
        delay(1500)
        finish()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("splash_root"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🕹️", fontSize = 72.sp)
        Text(
            text = stringResource(R.string.app_name),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black
        )
    }
}
