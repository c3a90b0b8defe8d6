/*
 * Hosts the whole app as one Compose tree whose visible screen comes from the view model's current
 * screen value, with no navigation library or back stack. The activity collects three state
 * streams from GameViewModel: dark mode drives the theme, the current screen drives an animated
 * switch, and the high-score list gives each game its stored best. Each game screen receives that
 * best score and two callbacks: one saves a new score under a fixed id and display name, and the
 * other returns to the dashboard. Screens change only through navigateTo calls on the view model,
 * and the switch below reacts to whatever value it then emits.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.example.ui.screens.AsmrCleanupScreen
import com.example.ui.screens.BalloonPopScreen
import com.example.ui.screens.BubbleShooterScreen
import com.example.ui.screens.ChessScreen
import com.example.ui.screens.ChickenCrossScreen
import com.example.ui.screens.CoinScreen
import com.example.ui.screens.ColorMatchScreen
import com.example.ui.screens.DashboardScreen
import com.example.ui.screens.DodgeScreen
import com.example.ui.screens.FlappyScreen
import com.example.ui.screens.LaserDodgeScreen
import com.example.ui.screens.LudoScreen
import com.example.ui.screens.MathRushScreen
import com.example.ui.screens.MazeScreen
import com.example.ui.screens.MemoryMatchScreen
import com.example.ui.screens.MoleScreen
import com.example.ui.screens.MovingScreen
import com.example.ui.screens.NumGuessScreen
import com.example.ui.screens.ReactionGameScreen
import com.example.ui.screens.RpsScreen
import com.example.ui.screens.RunnerScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.SimonScreen
import com.example.ui.screens.SnakeScreen
import com.example.ui.screens.SoapCuttingScreen
import com.example.ui.screens.SpaceBlasterScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.screens.StackScreen
import com.example.ui.screens.StatsScreen
import com.example.ui.screens.TicTacToeScreen
import com.example.ui.screens.TypeScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.viewmodel.GameViewModel
import com.example.viewmodel.Screen

/**
 * Entry activity. It holds no game state of its own beyond the view model reference, so everything
 * that must outlive the rebuilt Compose tree lives in GameViewModel.
 */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels delegate creates the GameViewModel lazily on first access and keeps the same
     * instance across configuration changes such as rotation. Every callback below captures this
     * one instance, so saves and navigation from any screen reach the same state.
     */
    private val gameViewModel: GameViewModel by viewModels()

    /**
     * Runs once per activity creation and installs the Compose content. Later UI changes come from
     * recomposition driven by the collected state, not from further calls here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass call must come first so the activity's lifecycle and saved-state
        // machinery is ready before content is attached.
        super.onCreate(savedInstanceState)
        // Lets content draw behind the status and navigation bars. It is called before setContent
        // so the first frame already uses the edge-to-edge window.
        enableEdgeToEdge()
        // Everything in this block is composable and reruns only in the parts that read state
        // which has changed.
        setContent {
            // The no-argument collectAsState is the StateFlow overload, so the first frame uses
            // the flow's current value instead of a placeholder. Because this is read outside the
            // theme, toggling dark mode recomposes the theme and every screen inside it.
            val darkMode by gameViewModel.darkModeEnabled.collectAsState()
            MyApplicationTheme(darkTheme = darkMode) {
                // Each new value emitted here becomes AnimatedContent's target below, which is the
                // only way the visible screen changes.
                val currentScreen by gameViewModel.currentScreen.collectAsState()
                // Collected once and shared by every game branch. Whenever the list changes, the
                // visible game receives its updated best score on the next recomposition.
                val highScores by gameViewModel.highScores.collectAsState()

                // Scaffold fills the window and hosts the animated switch. The incoming screen
                // fades in and slides in from the right by its full width (offset it), while the
                // outgoing one fades out and slides left by its full width (offset -it).
                // togetherWith runs both at once. The direction is the same whether entering a
                // game or returning to the dashboard. A transition starts only when the new screen
                // is not equal to the previous one, and the label names it in animation tooling.
                Scaffold(
                    modifier = Modifier.fillMaxSize()
                ) { innerPadding ->
                    AnimatedContent(
                        targetState = currentScreen,
                        modifier = Modifier.fillMaxSize(),
                        transitionSpec = {
                            fadeIn() + slideInHorizontally { it } togetherWith
                                    fadeOut() + slideOutHorizontally { -it }
                        },
                        label = "ScreenTransition"
                    ) { screen ->
                        when (screen) {
                            is Screen.Dashboard -> {
                                // The dashboard gets the whole view model, unlike the games, so it
                                // can read and change state directly. The games see only one score
                                // and two callbacks.
                                DashboardScreen(viewModel = gameViewModel)
                            }
                            is Screen.Splash -> {
                                // The lambda passed to SplashScreen moves to the dashboard
                                // whenever SplashScreen invokes it. This is the only branch whose
                                // exit is not a back action from a game or a tool screen.
                                SplashScreen {
                                    gameViewModel.navigateTo(Screen.Dashboard)
                                }
                            }
                            is Screen.TicTacToe -> {
                                // find returns the first entry whose gameId matches, so with
                                // duplicate ids only the first counts, and with no match the elvis
                                // yields 0. For example, with an empty list, TicTacToeScreen
                                // starts with 0. The id in the lookup must equal the id passed to
                                // saveHighScore character for character, or a saved score is never
                                // read back.
                                TicTacToeScreen(
                                    currentHighScore = highScores.find { it.gameId == "tic_tac_toe" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("tic_tac_toe", "Tic Tac Toe", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.ChickenCross -> {
                                // The first argument to saveHighScore is the key that the lookup
                                // above reads. The second is a display name, here "chicken_cross"
                                // paired with "Chicken Cross".
                                ChickenCrossScreen(
                                    currentHighScore = highScores.find { it.gameId == "chicken_cross" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("chicken_cross", "Chicken Cross", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.ReactionGame -> {
                                // The id and the name need not match in wording, as
                                // "reaction_game" and "Reaction Speed" show. Only the id links the
                                // saved score to this lookup.
                                ReactionGameScreen(
                                    currentHighScore = highScores.find { it.gameId == "reaction_game" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("reaction_game", "Reaction Speed", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.MemoryMatch -> {
                                // onBack always targets Screen.Dashboard rather than a previous
                                // screen, because navigation keeps a single current value. Leaving
                                // a game therefore never leads directly into another game.
                                MemoryMatchScreen(
                                    currentHighScore = highScores.find { it.gameId == "memory_match" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("memory_match", "Memory Match", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Snake -> {
                                // The score s is passed straight through with no comparison
                                // against currentHighScore here. Whether a lower score may replace
                                // a higher one is decided in SnakeScreen or saveHighScore, not in
                                // this branch.
                                SnakeScreen(
                                    currentHighScore = highScores.find { it.gameId == "snake" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("snake", "Snake", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Flappy -> {
                                // The display name "Flappy Bird" differs from the id "flappy".
                                // Renaming the display string is harmless, but changing the id
                                // separates the game from any score already stored under "flappy".
                                FlappyScreen(
                                    currentHighScore = highScores.find { it.gameId == "flappy" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("flappy", "Flappy Bird", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Rps -> {
                                // Adding a game takes matching edits in three places: a Screen
                                // subtype, a branch here, and one id string used identically in
                                // both the lookup and the save.
                                RpsScreen(
                                    currentHighScore = highScores.find { it.gameId == "rps" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("rps", "Rock Paper Scissors", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.NumGuess -> {
                                NumGuessScreen(
                                    currentHighScore = highScores.find { it.gameId == "num_guess" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("num_guess", "Number Guessing", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.ColorMatch -> {
                                // The find over highScores runs only in branches that are
                                // composed. That is normally just the current screen, or at most
                                // the outgoing and incoming screens during a transition.
                                ColorMatchScreen(
                                    currentHighScore = highScores.find { it.gameId == "color_match" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("color_match", "Color Match", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Runner -> {
                                RunnerScreen(
                                    currentHighScore = highScores.find { it.gameId == "runner" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("runner", "Endless Runner", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Balloon -> {
                                BalloonPopScreen(
                                    currentHighScore = highScores.find { it.gameId == "balloon" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("balloon", "Balloon Pop", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Dodge -> {
                                DodgeScreen(
                                    currentHighScore = highScores.find { it.gameId == "dodge" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("dodge", "Dodge Blocks", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Maze -> {
                                // During a transition, the outgoing screen stays composed until
                                // its exit animation ends. For example, leaving Maze Escape keeps
                                // MazeScreen alive briefly beside the dashboard, so its callbacks
                                // can still fire in that window.
                                MazeScreen(
                                    currentHighScore = highScores.find { it.gameId == "maze" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("maze", "Maze Escape", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Simon -> {
                                SimonScreen(
                                    currentHighScore = highScores.find { it.gameId == "simon" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("simon", "Simon Says", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Mole -> {
                                MoleScreen(
                                    currentHighScore = highScores.find { it.gameId == "mole" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("mole", "Whack-A-Mole", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Stack -> {
                                StackScreen(
                                    currentHighScore = highScores.find { it.gameId == "stack" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("stack", "Stack Tower", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Type -> {
                                // Like every game branch, this one recomputes its lookup on each
                                // recomposition of this content. A save under "type" is therefore
                                // visible here as soon as the high-score list emits it.
                                TypeScreen(
                                    currentHighScore = highScores.find { it.gameId == "type" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("type", "Fast Typing", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Coin -> {
                                CoinScreen(
                                    currentHighScore = highScores.find { it.gameId == "coin" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("coin", "Coin Collector", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Moving -> {
                                MovingScreen(
                                    currentHighScore = highScores.find { it.gameId == "moving" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("moving", "Tap Target", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.MathRush -> {
                                MathRushScreen(
                                    currentHighScore = highScores.find { it.gameId == "math_rush" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("math_rush", "Quick Math", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.SpaceBlaster -> {
                                // The key "space_blaster" is used both to find the best score and
                                // to save it. The two literals must be kept identical if either is
                                // edited.
                                SpaceBlasterScreen(
                                    currentHighScore = highScores.find { it.gameId == "space_blaster" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("space_blaster", "Space Blaster", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.LaserDodge -> {
                                LaserDodgeScreen(
                                    currentHighScore = highScores.find { it.gameId == "laser_dodge" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("laser_dodge", "Laser Dodge", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.SoapCutting -> {
                                SoapCuttingScreen(
                                    currentHighScore = highScores.find { it.gameId == "soap_cutting" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("soap_cutting", "Soap Slicing", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.AsmrCleanup -> {
                                // The uppercase "ASMR Cleanup" is only the display name. The
                                // stored key is the lowercase "asmr_cleanup" used in the lookup.
                                AsmrCleanupScreen(
                                    currentHighScore = highScores.find { it.gameId == "asmr_cleanup" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("asmr_cleanup", "ASMR Cleanup", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.BubbleShooter -> {
                                BubbleShooterScreen(
                                    currentHighScore = highScores.find { it.gameId == "bubble_shooter" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("bubble_shooter", "Bubble Shooter", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Chess -> {
                                // The id "chess" pairs with the display name "Chess Champ". As in
                                // every branch, a missing entry gives this screen a starting best
                                // of 0.
                                ChessScreen(
                                    currentHighScore = highScores.find { it.gameId == "chess" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("chess", "Chess Champ", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Ludo -> {
                                // This is the last game branch. Below it, only the Stats and
                                // Settings tool screens remain, and neither takes a score or a
                                // save callback.
                                LudoScreen(
                                    currentHighScore = highScores.find { it.gameId == "ludo" }?.score ?: 0,
                                    onSaveHighScore = { s -> gameViewModel.saveHighScore("ludo", "Classic Ludo", s) },
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Stats -> {
                                // Stats receives the view model itself plus a back callback. It
                                // can therefore read any view model state directly instead of
                                // getting a single looked-up score.
                                StatsScreen(
                                    viewModel = gameViewModel,
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                            is Screen.Settings -> {
                                // Settings gets the same view model instance whose darkModeEnabled
                                // the theme above collects. Any change to that flag made through
                                // it reaches the theme with no further wiring here.
                                SettingsScreen(
                                    viewModel = gameViewModel,
                                    onBack = { gameViewModel.navigateTo(Screen.Dashboard) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
