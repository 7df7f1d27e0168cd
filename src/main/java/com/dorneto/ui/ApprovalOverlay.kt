/*
 * Draws a full-screen modal over a dimmed backdrop for one pending DshRequest, showing a pulsing
 * status dot, the tool name, an optional reason and the time since the request was created.
 * elapsedText turns the creation time into a relative label, and AnswerButton draws each answer
 * button. The caller supplies nowMs, so the elapsed label changes only when the caller recomposes
 * with a new time. If the request can be answered here, a tap reports an action string through
 * onAnswer; otherwise a static notice is shown and onAnswer is never called.
 */
package com.dorneto.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorneto.data.DshRequest

/** Overlay for a pending DSH permission request. */
@Composable
fun ApprovalOverlay(
    request: DshRequest,
    colors: TFColors,
    nowMs: Long,
    onAnswer: (action: String) -> Unit
) {
    // One infinite transition drives the header dot's alpha from 0.35 to 1 over 1100 ms. Reverse
    // mode then plays it backwards, so a full fade cycle lasts 2200 ms.
    val pulse = rememberInfiniteTransition(label = "pulse")
    val dot by pulse.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100),
            repeatMode = RepeatMode.Reverse
        ),
        label = "dot"
    )

    // Dim scrim behind the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.78f)),
        contentAlignment = Alignment.Center
    ) {
        // The card is 62% of the overlay's width. clip comes before background and border, so the
        // gradient fill and the accent-to-accent2 stroke both follow the 26 dp corners.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.62f)
                .clip(RoundedCornerShape(26.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            colors.card,
                            if (colors.isDark) Color(0xFF0B0C10) else Color(0xFFF3F4F7)
                        )
                    )
                )
                .border(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(
                            colors.accent.copy(alpha = 0.55f),
                            colors.accent2.copy(alpha = 0.18f)
                        )
                    ),
                    RoundedCornerShape(26.dp)
                )
                .padding(horizontal = 24.dp, vertical = 22.dp)
        ) {
            // Header: status pulse + label + elapsed time.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .alpha(dot)
                        .clip(RoundedCornerShape(4.dp))
                        .background(colors.accent)
                )
                Spacer(Modifier.width(9.dp))
                Text(
                    "DSH 请求权限",
                    color = colors.textDim,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.6.sp
                )
                // The weighted spacer takes all leftover row width, which pushes the elapsed-time
                // label to the card's right edge.
                Spacer(Modifier.weight(1f))
                // This is empty when createdAt is not positive, so the slot is left blank.
                Text(
                    elapsedText(request.createdAt, nowMs),
                    color = colors.textFaint,
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(13.dp))
            // Title: the requested tool.
            Text(
                request.toolName,
                color = colors.text,
                fontSize = 26.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = (-0.3).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The reason and its spacer appear only for a non-null, non-blank reason, and longer
            // text is cut to three lines.
            if (!request.reason.isNullOrBlank()) {
                Spacer(Modifier.height(7.dp))
                Text(
                    request.reason,
                    color = colors.textDim,
                    fontSize = 12.5.sp,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3
                )
            }
            Spacer(Modifier.height(20.dp))
            // canAnswer chooses between the answer buttons and a read-only notice.
            if (request.canAnswer) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Both buttons get weight 1, so they split the row equally around the 10 dp
                    // gap. Tapping this outlined button reports rejected.
                    AnswerButton(
                        label = "拒绝",
                        textColor = colors.text,
                        fillColor = Color.Transparent,
                        borderColor = colors.cardStroke,
                        modifier = Modifier.weight(1f)
                    ) { onAnswer("rejected") }
                    // This button is filled with the accent colour and reports allowed-once. Its
                    // label is dark on dark themes and white on light ones.
                    AnswerButton(
                        label = "允许一次",
                        textColor = if (colors.isDark) Color(0xFF04121A) else Color.White,
                        fillColor = colors.accent,
                        borderColor = Color.Transparent,
                        modifier = Modifier.weight(1f)
                    ) { onAnswer("allowed-once") }
                }
            } else {
                // Read-only state: the request is answered on the computer.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(colors.accent)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "请在电脑上确认",
                        color = colors.textDim,
                        fontSize = 12.5.sp,
                        letterSpacing = 0.4.sp
                    )
                }
            }
        }
    }
}

/**
 * The caller's modifier is applied first, so it can set the width before the fixed 44 dp height.
 * clip comes before clickable, so the press indication stays inside the 14 dp rounded shape.
 */
@Composable
private fun AnswerButton(
    label: String,
    textColor: Color,
    fillColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(fillColor)
            .border(1.dp, borderColor, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = textColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

private fun elapsedText(createdAt: Long, nowMs: Long): String {
    // A non-positive createdAt is treated as unknown and gives an empty label.
    if (createdAt <= 0) return ""
    // A negative difference, where nowMs is earlier than createdAt, is clamped to 0 and falls into
    // the first bucket.
    val seconds = ((nowMs - createdAt) / 1000).coerceAtLeast(0)
    // Integer division drops remainders. For example, a 125 000 ms gap gives 125 s, and 125 / 60
    // gives 2 minutes. A 7 250 000 ms gap gives 7250 s, which becomes 2 hours.
    return when {
        seconds < 5 -> "刚刚"
        seconds < 60 -> "$seconds 秒前"
        seconds < 3600 -> "${seconds / 60} 分钟前"
        else -> "${seconds / 3600} 小时前"
    }
}
