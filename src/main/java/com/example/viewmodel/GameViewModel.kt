/*
 * Holds the game hub's UI state: the current screen, the sound, vibration, music and dark-mode
 * switches, the search text, favorites and recently played games. Each is exposed as a read-only
 * StateFlow backed by a private MutableStateFlow. Settings, favorites, play counts and playtime
 * are kept in SharedPreferences, while high scores come from a Room-backed repository and are
 * shared as a StateFlow while it is observed. Callers start a session with trackGameStart, and
 * navigating to Dashboard, Stats or Settings closes it and adds its whole seconds to playtime. The
 * toggles update the flow, sync SoundHelper where it applies, save the preference and then play a
 * click.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.HighScoreEntity
import com.example.data.HighScoreRepository
import com.example.utils.SoundHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class GameViewModel(application: Application) : AndroidViewModel(application) {
    private val database = AppDatabase.getDatabase(application)
    private val repository = HighScoreRepository(database.getHighScoreDao())
    /**
     * Every key read and written here ("sound_enabled", "favorites", "play_count_<id>",
     * "playtime_<id>" and the rest) lives in this one preferences file, so clearAllHighScores can
     * wipe them all with a single clear().
     */
    private val prefs = application.getSharedPreferences("nova_games_prefs", Context.MODE_PRIVATE)

    private val _currentScreen = MutableStateFlow<Screen>(Screen.Splash)
    val currentScreen = _currentScreen.asStateFlow()

    private val _soundEnabled = MutableStateFlow(prefs.getBoolean("sound_enabled", true))
    val soundEnabled = _soundEnabled.asStateFlow()

    private val _vibrationEnabled = MutableStateFlow(prefs.getBoolean("vibration_enabled", true))
    val vibrationEnabled = _vibrationEnabled.asStateFlow()

    private val _musicEnabled = MutableStateFlow(prefs.getBoolean("music_enabled", true))
    val musicEnabled = _musicEnabled.asStateFlow()

    private val _darkModeEnabled = MutableStateFlow(prefs.getBoolean("dark_mode_enabled", false))
    val darkModeEnabled = _darkModeEnabled.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    /**
     * getStringSet can return null, hence the fallback. toggleFavorite saves a fresh copy rather
     * than mutating the set that SharedPreferences returned.
     */
    private val _favorites = MutableStateFlow<Set<String>>(prefs.getStringSet("favorites", emptySet()) ?: emptySet())
    val favorites = _favorites.asStateFlow()

    /**
     * Recently played is stored as one comma-joined string. Empty pieces are filtered out, so a
     * missing or empty value ("" splits to [""]) becomes an empty list.
     */
    private val _recentlyPlayed = MutableStateFlow<List<String>>(
        prefs.getString("recently_played", "")?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
    )
    val recentlyPlayed = _recentlyPlayed.asStateFlow()

    /**
     * Session state is set by trackGameStart and reset by trackGameEnd, and a gameStartTime of 0
     * means no session is open.
     */
    private var currentActiveGameId: String? = null
    private var gameStartTime: Long = 0

    /**
     * WhileSubscribed(5000) keeps the repository flow collected for five seconds after the last
     * collector leaves, so short gaps don't restart it. Until the first emission the value is an
     * empty list.
     */
    val highScores: StateFlow<List<HighScoreEntity>> = repository.allHighScores
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Pushes the stored settings into SoundHelper so playback follows the saved preferences from
     * the start.
     */
    init {
        SoundHelper.setSoundEnabled(_soundEnabled.value)
        SoundHelper.setVibrationEnabled(_vibrationEnabled.value)
        SoundHelper.setMusicEnabled(_musicEnabled.value)
    }

    fun navigateTo(screen: Screen) {
        SoundHelper.playClick()
        // Only these three destinations end a game session. Moving between other screens leaves
        // the timer running.
        if (screen == Screen.Dashboard || screen == Screen.Stats || screen == Screen.Settings) {
            trackGameEnd()
        }
        _currentScreen.value = screen
    }

    fun toggleSound() {
        val next = !_soundEnabled.value
        _soundEnabled.value = next
        SoundHelper.setSoundEnabled(next)
        prefs.edit().putBoolean("sound_enabled", next).apply()
        SoundHelper.playClick()
    }

    fun toggleVibration() {
        val next = !_vibrationEnabled.value
        _vibrationEnabled.value = next
        SoundHelper.setVibrationEnabled(next)
        prefs.edit().putBoolean("vibration_enabled", next).apply()
        SoundHelper.playClick()
    }

    fun toggleMusic() {
        val next = !_musicEnabled.value
        _musicEnabled.value = next
        SoundHelper.setMusicEnabled(next)
        prefs.edit().putBoolean("music_enabled", next).apply()
        SoundHelper.playClick()
    }

    fun toggleDarkMode() {
        val next = !_darkModeEnabled.value
        _darkModeEnabled.value = next
        // Dark mode has no SoundHelper switch, so only the flow and the preference change.
        prefs.edit().putBoolean("dark_mode_enabled", next).apply()
        SoundHelper.playClick()
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun toggleFavorite(gameId: String) {
        val current = _favorites.value.toMutableSet()
        if (current.contains(gameId)) {
            current.remove(gameId)
        } else {
            current.add(gameId)
        }
        _favorites.value = current
        prefs.edit().putStringSet("favorites", current).apply()
        SoundHelper.playClick()
    }

    /**
     * Calling this again before the session ends replaces the open session, and the earlier
     * session's time is never added.
     */
    fun trackGameStart(gameId: String) {
        currentActiveGameId = gameId
        gameStartTime = System.currentTimeMillis()
        recordGamePlayed(gameId)
    }

    private fun trackGameEnd() {
        val activeId = currentActiveGameId
        if (activeId != null && gameStartTime > 0L) {
            val endTime = System.currentTimeMillis()
            // Integer division truncates: 2,999 ms gives 2 s, and 999 ms gives 0 s, which the next
            // check skips so nothing is written.
            val durationSec = (endTime - gameStartTime) / 1000L
            if (durationSec > 0) {
                addPlaytime(activeId, durationSec)
            }
        }
        // The reset runs even when nothing was recorded, so ending with no open session changes
        // nothing.
        currentActiveGameId = null
        gameStartTime = 0L
    }

    private fun recordGamePlayed(gameId: String) {
        val current = _recentlyPlayed.value.toMutableList()
        // Move to top
        current.remove(gameId)
        // Example: [a, b, c] with b started becomes [b, a, c]. With six entries and a new id, the
        // last (oldest) entry falls off in take(6).
        current.add(0, gameId)
        // Keep max 6 recently played
        val trimmed = current.take(6)
        _recentlyPlayed.value = trimmed
        prefs.edit().putString("recently_played", trimmed.joinToString(",")).apply()

        // Increment matches count per specific game
        val countKey = "play_count_$gameId"
        // This is a read-then-write. apply() updates the in-memory values at once, so the next
        // read already sees the new count.
        val currentCount = prefs.getInt(countKey, 0)
        prefs.edit().putInt(countKey, currentCount + 1).apply()

        // Overall Matches Count
        val overallKey = "total_played_overall"
        val overallCount = prefs.getInt(overallKey, 0)
        prefs.edit().putInt(overallKey, overallCount + 1).apply()
    }

    fun getGamePlayCount(gameId: String): Int {
        return prefs.getInt("play_count_$gameId", 0)
    }

    fun getTotalPlayedOverall(): Int {
        return prefs.getInt("total_played_overall", 0)
    }

    /**
     * Playtime is kept in seconds as a Long, once per game and once overall.
     */
    private fun addPlaytime(gameId: String, durationSec: Long) {
        val playtimeKey = "playtime_$gameId"
        val currentPlaytime = prefs.getLong(playtimeKey, 0L)
        prefs.edit().putLong(playtimeKey, currentPlaytime + durationSec).apply()

        // Total overall playtime
        val overallPlaytimeKey = "playtime_overall"
        val overallPlaytime = prefs.getLong(overallPlaytimeKey, 0L)
        prefs.edit().putLong(overallPlaytimeKey, overallPlaytime + durationSec).apply()
    }

    fun getGamePlaytime(gameId: String): Long {
        return prefs.getLong("playtime_$gameId", 0L)
    }

    fun getTotalPlaytimeOverall(): Long {
        return prefs.getLong("playtime_overall", 0L)
    }

    fun saveHighScore(gameId: String, gameName: String, score: Int) {
        // The save runs on viewModelScope and is cancelled if the ViewModel is cleared before it
        // finishes.
        viewModelScope.launch {
            repository.saveHighScore(gameId, gameName, score)
        }
    }

    fun clearAllHighScores() {
        viewModelScope.launch {
            repository.clearAll()
            // Also clear stats completely
            prefs.edit().clear().apply()
            _favorites.value = emptySet()
            _recentlyPlayed.value = emptyList()
            _soundEnabled.value = true
            _vibrationEnabled.value = true
            _musicEnabled.value = true
            _darkModeEnabled.value = false
            SoundHelper.setSoundEnabled(true)
            SoundHelper.setVibrationEnabled(true)
            SoundHelper.setMusicEnabled(true)
            SoundHelper.playFailure()
        }
    }
}
