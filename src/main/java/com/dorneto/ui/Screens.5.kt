package com.dorneto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These helpers only read or write state.value. A write recomposes anything that read the state.
 */
private fun settingsScreenValue22(state: MutableState<String>): String = state.value

private fun settingsScreenValue25(state: MutableState<String>): String = state.value

private fun settingsScreenValue28(state: MutableState<String>): String = state.value

private fun settingsScreenValue31(state: MutableState<Int>): Int = state.value

private fun settingsScreenSet32(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun settingsScreenValue34(state: MutableState<Int>): Int = state.value

private fun settingsScreenSet35(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun settingsScreenFlag37(state: MutableState<Boolean>): Boolean = state.value

private fun settingsScreenSetFlag38(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun settingsScreenFlag40(state: MutableState<Boolean>): Boolean = state.value

private fun settingsScreenSetFlag41(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun settingsScreenValue43(state: MutableState<String>): String = state.value

private fun settingsScreenValue46(state: MutableState<String>): String = state.value

private fun settingsScreenValue49(state: MutableState<String>): String = state.value

@Composable
private fun Section(s: String, colors: TFColors, content: @Composable () -> Unit) {
    // clip precedes background so the fill keeps the rounded corners. border reuses the same 14dp
    // shape to follow that outline, and padding last insets content 12dp inside the stroke.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.card)
            .border(1.dp, colors.cardStroke, RoundedCornerShape(14.dp))
            .padding(12.dp)
    ) {
        Text(
            text = s,
            color = colors.textFaint,
            fontSize = 10.sp,
            letterSpacing = 1.2.sp
        )
        Spacer(Modifier.height(8.dp))
        content()
    }
}

@Composable
private fun Chip(
    s: String,
    colors: TFColors,
    z: Boolean = false,
    z1: Boolean = false,
    onClick: () -> Unit
) {
    // z1 is checked before z, so when both are true the chip shows the bad color, not accent. fg
    // below uses the same order so text and fill always match.
    val bg: Color = when {
        z1 -> colors.bad.copy(alpha = 0.12f)
        z -> colors.accent.copy(alpha = 0.16f)
        else -> colors.textFaint.copy(alpha = 0.1f)
    }
    val fg: Color = when {
        z1 -> colors.bad
        z -> colors.accent
        else -> colors.textDim
    }
    // clip comes before background and clickable so the fill and touch ripple stay inside the 8dp
    // rounded corners. padding is applied last, so the whole padded area is tappable.
    Text(
        text = s,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = fg,
        fontSize = 11.sp
    )
}
