/*
 * Lists every destination the app can show as a singleton object of a sealed interface, so a when
 * over Screen can be exhaustive and equality checks compare the single instances. Splash is the
 * starting screen, and Dashboard, Stats and Settings are the destinations that end a game session
 * in GameViewModel.navigateTo.
 */
package com.example.viewmodel

sealed interface Screen {
    object Splash : Screen
    object Dashboard : Screen
    object ChickenCross : Screen
    object LaserDodge : Screen
    object Coin : Screen
    object MemoryMatch : Screen
    object SpaceBlaster : Screen
    object Type : Screen
    object SoapCutting : Screen
    object AsmrCleanup : Screen
    object ReactionGame : Screen
    object Flappy : Screen
    object Dodge : Screen
    object Snake : Screen
    object TicTacToe : Screen
    object Stack : Screen
    object Simon : Screen
    object Balloon : Screen
    object ColorMatch : Screen
    object MathRush : Screen
    object NumGuess : Screen
    object Rps : Screen
    object Chess : Screen
    object BubbleShooter : Screen
    object Ludo : Screen
    object Maze : Screen
    object Mole : Screen
    object Moving : Screen
    object Runner : Screen
    object Settings : Screen
    object Stats : Screen
}
