package com.beldania.moodmusic

import androidx.compose.ui.graphics.Color

/**
 * Shared ARGB colors, all fully opaque.
 */
val BG = Color(0xFF121212)
val CARD = Color(0xFF282828)
val GREEN = Color(0xFF1DB954)
val GRAY = Color(0xFFB3B3B3)
