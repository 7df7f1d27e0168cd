package com.dorneto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorneto.analyze.Confidence
import com.dorneto.analyze.EventType
import com.dorneto.analyze.LedgerEvent
import com.dorneto.analyze.Money

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One shared formatter, with the locale fixed when the file loads. SimpleDateFormat holds mutable
 * state, so it is only used from composition.
 */
private val HHmm = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

@Composable
private fun EventRow(event: LedgerEvent, colors: TFColors) {
    // The exhaustive when means a new EventType fails to compile until it gets a label.
    val (label, color) = when (event.type) {
        EventType.SPEND -> "消耗" to colors.text
        EventType.TOPUP -> "充值" to colors.good
        EventType.GRANT -> "赠金到账" to colors.good
        EventType.GRANT_EXPIRY -> "赠金到期" to colors.warn
        EventType.AMBIGUOUS -> "无法判定" to colors.textFaint
    }
    // Only TOPUP and GRANT get "+"; GRANT_EXPIRY and AMBIGUOUS are shown with "-" like SPEND.
    val sign = when (event.type) { EventType.TOPUP, EventType.GRANT -> "+"; else -> "-" }
    val dark = colors.isDark
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(colors.bg.copy(alpha = if (dark) 0.6f else 0.5f))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(HHmm.format(Date(event.ts)), color = colors.textFaint, fontSize = 11.sp)
        Spacer(Modifier.width(10.dp))
        // INFERRED events get a faint warn-tinted chip behind the label.
        Text(
            label,
            color = color,
            fontSize = 11.sp,
            modifier = if (event.confidence == Confidence.INFERRED)
                Modifier.clip(RoundedCornerShape(4.dp)).background(colors.warn.copy(alpha = 0.1f))
                    .padding(horizontal = 4.dp, vertical = 1.dp)
            else Modifier
        )
        Spacer(Modifier.weight(1f))
        // The color is chosen from the sign string, so it always agrees with the sign rule above.
        Text(sign + Money.withSymbol(event.amountCents, event.currency), color = if (sign == "+") colors.good else colors.text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
