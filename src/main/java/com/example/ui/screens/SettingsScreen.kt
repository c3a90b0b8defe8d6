/*
 * Shows four app settings as switches and a button that erases saved data after a confirmation.
 * Each switch reads its value from a StateFlow on GameViewModel through collectAsState, and writes
 * back only by calling the matching toggle method. The switch therefore shows the new value once
 * the view model's flow emits it. The reset button only opens a dialog kept in local remembered
 * state. Only the dialog's Reset button reaches viewModel.clearAllHighScores.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.GameViewModel

/**
 * The screen keeps no copy of any setting, so a switch's position is always the current flow value
 * and never a local guess.
 */
@Composable
fun SettingsScreen(viewModel: GameViewModel, onBack: () -> Unit) {
    val sound by viewModel.soundEnabled.collectAsState()
    val vibration by viewModel.vibrationEnabled.collectAsState()
    val music by viewModel.musicEnabled.collectAsState()
    val darkMode by viewModel.darkModeEnabled.collectAsState()
    // This flag is plain remember rather than rememberSaveable, so an open dialog is not restored
    // after the activity is recreated.
    var confirmReset by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme

    // The three arguments pass straight to HubPage, with the card and the button given as its
    // content.
    HubPage("settings", "⚙️ SETTINGS", onBack) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = colors.surface, contentColor = colors.onSurface)
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
                // The key argument becomes part of the switch's test tag, so "sound" gives
                // "settings_sound_switch".
                SettingRow("🔊 Sound", "sound", sound, viewModel::toggleSound)
                SettingRow("📳 Vibration", "vibration", vibration, viewModel::toggleVibration)
                SettingRow("🎵 Music", "music", music, viewModel::toggleMusic)
                SettingRow("🌙 Dark mode", "dark_mode", darkMode, viewModel::toggleDarkMode)
            }
        }
        Button(
            onClick = { confirmReset = true },
            modifier = Modifier.fillMaxWidth().testTag("settings_reset_button"),
            colors = ButtonDefaults.buttonColors(containerColor = colors.error, contentColor = colors.onError)
        ) {
            Text("Reset all data", fontWeight = FontWeight.Bold)
        }
    }
    // The dialog sits outside the HubPage content and is shown over it. It closes on a back press
    // or outside tap, on Cancel, and on Reset, and every path sets the flag to false.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Reset all data?") },
            text = { Text("All best scores, stats, favourites and settings will be erased.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmReset = false
                        viewModel.clearAllHighScores()
                    },
                    modifier = Modifier.testTag("settings_reset_confirm")
                ) { Text("Reset") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Cancel") } }
        )
    }
}

@Composable
private fun SettingRow(label: String, key: String, checked: Boolean, onToggle: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the label all the width the switch leaves over, which pushes the switch
        // to the right end of the row.
        Text(label, modifier = Modifier.weight(1f), fontSize = 15.sp)
        // The Boolean the switch proposes is ignored, and onToggle lets the view model flip its
        // own value.
        Switch(checked = checked, onCheckedChange = { onToggle() }, modifier = Modifier.testTag("settings_${key}_switch"))
    }
}
