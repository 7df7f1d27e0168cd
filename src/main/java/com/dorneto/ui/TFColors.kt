/*
 * Bundles one palette of UI colors; isDark records whether it is the dark palette.
 */
package com.dorneto.ui

import androidx.compose.ui.graphics.Color

data class TFColors(
    val bg: Color,
    val card: Color,
    val cardStroke: Color,
    val text: Color,
    val textDim: Color,
    val textFaint: Color,
    val accent: Color,
    val accent2: Color,
    val good: Color,
    val warn: Color,
    val bad: Color,
    val isDark: Boolean,
)
