package com.dorneto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stores the edited text unchanged, with no trimming or checks, so an empty string clears the
 * value.
 */
private fun settingsScreenLambda23(state: MutableState<String>, s: String) { state.value = s }

private fun settingsScreenLambda26(state: MutableState<String>, s: String) { state.value = s }

private fun settingsScreenLambda29(state: MutableState<String>, s: String) { state.value = s }

private fun settingsScreenLambda44(state: MutableState<String>, s: String) { state.value = s }

private fun settingsScreenLambda47(state: MutableState<String>, s: String) { state.value = s }

private fun settingsScreenLambda50(state: MutableState<String>, s: String) { state.value = s }

@Composable
private fun TFTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    colors: TFColors
) {
    // Clip comes before background so the fill follows the 8 dp corners; padding comes last so it
    // insets the content inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.bg.copy(alpha = 0.7f))
            .border(1.dp, colors.cardStroke, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn before the text field in the same Box, so it sits under the input at the same 12
        // sp start position and disappears as soon as one character is typed.
        if (value.isEmpty()) Text(placeholder, color = colors.textFaint, fontSize = 12.sp)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = colors.text, fontSize = 12.sp),
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
