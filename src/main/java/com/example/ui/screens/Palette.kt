/*
 * Holds opaque ARGB colours (alpha FF) that the screens reference by name: pastel tints for card
 * and area backgrounds, stronger accents for highlights, and navy and muted for text.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

// The light pastel palette that the game screens share.
val pastelBackground = Color(0xFFF5F7FB)
val classicWhite = Color(0xFFFFFFFF)
val textNavy = Color(0xFF1E293B)
val textMuted = Color(0xFF64748B)
val accentBlue = Color(0xFF3B82F6)
val accentPink = Color(0xFFEC4899)
val accentPurple = Color(0xFF8B5CF6)
val accentGreen = Color(0xFF10B981)
val accentYellow = Color(0xFFF59E0B)
val pastelBlue = Color(0xFFDBEAFE)
val pastelPink = Color(0xFFFCE7F3)
val pastelPurple = Color(0xFFEDE9FE)
val pastelGreen = Color(0xFFD1FAE5)
val pastelYellow = Color(0xFFFEF3C7)
