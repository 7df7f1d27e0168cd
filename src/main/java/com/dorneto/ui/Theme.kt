/*
 * Defines a dark and a light palette, publishes one through a composition local that falls back to
 * the dark palette, and picks between them by theme mode or system setting.
 */
package com.dorneto.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val DarkColors = TFColors(
    bg = Color(0xFF07080A), card = Color(0xFF111216), cardStroke = Color(0x14FFFFFF),
    text = Color(0xFFEDEEF1), textDim = Color(0xFF9BA1AA), textFaint = Color(0xFF5E6470),
    accent = Color(0xFF5AC8FA), accent2 = Color(0xFF7A6BFF),
    good = Color(0xFF4ADE80), warn = Color(0xFFF5A524), bad = Color(0xFFFF6B6B),
    isDark = true,
)

val LightColors = TFColors(
    bg = Color(0xFFF4F5F7), card = Color(0xFFFFFFFF), cardStroke = Color(0x11000000),
    text = Color(0xFF14151A), textDim = Color(0xFF6B7280), textFaint = Color(0xFFA0A6B0),
    accent = Color(0xFF1B8FD6), accent2 = Color(0xFF5B4BE0),
    good = Color(0xFF16A34A), warn = Color(0xFFD97706), bad = Color(0xFFDC2626),
    isDark = false,
)

/**
 * A static local: changing the provided palette recomposes the whole subtree below its provider,
 * not only the readers.
 */
val LocalTFColors: ProvidableCompositionLocal<TFColors> = staticCompositionLocalOf { DarkColors }

// themeMode: 1 = light, 2 = dark, anything else follows the system setting.
@Composable
fun tfColors(themeMode: Int): TFColors {
    // For example modes 0 or 3 follow isSystemInDarkTheme, so the result changes when the device
    // switches.
    val dark = when (themeMode) { 1 -> false; 2 -> true; else -> isSystemInDarkTheme() }
    return if (dark) DarkColors else LightColors
}
