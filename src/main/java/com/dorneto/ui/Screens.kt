package com.dorneto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import com.dorneto.data.UiState
import com.dorneto.analyze.LedgerEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared by every row. SimpleDateFormat keeps mutable state, so it must only be used from one
 * thread. The locale is read once, when this file is first loaded.
 */
private val HHmm = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

@Composable
fun DetailScreen(
    state: UiState,
    events: List<LedgerEvent>,
    dayTotals: List<Long>,
    c: TFColors,
    insetStart: Int,
    insetEnd: Int,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = (insetStart + 18).dp, top = 10.dp, end = (insetEnd + 18).dp, bottom = 10.dp)
    ) {
        // header: back button, centered title
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "\u2039 \u8fd4\u56de",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onBack() }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = c.textDim,
                fontSize = 13.sp
            )
            Spacer(Modifier.weight(1f))
            Text(text = "\u4f7f\u7528\u660e\u7ec6", color = c.textFaint, fontSize = 11.sp, letterSpacing = 2.sp)
            Spacer(Modifier.weight(1f))
            // balances the back button so the title stays centered
            Spacer(Modifier.width(48.dp))
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The chart and list split the width 0.95 : 1.5, so the list gets about 61%.
            Column(modifier = Modifier.weight(0.95f).fillMaxHeight()) {
                Text(text = "\u6700\u8fd1 7 \u5929", color = c.textFaint, fontSize = 10.sp, letterSpacing = 1.2.sp)
                Spacer(Modifier.height(8.dp))
                DayBars(dayTotals, state.currency, c, Modifier.fillMaxWidth().weight(1f))
            }
            Column(modifier = Modifier.weight(1.5f).fillMaxHeight()) {
                Text(text = "API \u8bf7\u6c42\u8bb0\u5f55", color = c.textFaint, fontSize = 10.sp, letterSpacing = 1.2.sp)
                Spacer(Modifier.height(6.dp))
                if (events.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(text = "\u8fd8\u6ca1\u6709\u8bb0\u5f55", color = c.textFaint, fontSize = 11.sp)
                    }
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(events) { event ->
                            ApiRecordRow(event, c)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DayBars(dayTotals: List<Long>, @Suppress("UNUSED_PARAMETER") currency: String, c: TFColors, modifier: Modifier) {
    // The floor of 1 stops a divide-by-zero when every total is 0. An empty list draws no bars.
    val max = (dayTotals.maxOrNull() ?: 0L).coerceAtLeast(1L)
    // Labels are picked by position, so dayTotals must hold at most 7 entries or days[i] throws.
    val days = listOf("一", "二", "三", "四", "五", "六", "日")
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
        dayTotals.forEachIndexed { i, v ->
            val pctOfMax = (v * 100 / max.toDouble()).toFloat()
            // Bars are mapped into 10%–100% of the height, so a zero day still shows a stub.
            // Example: v=50, max=200 gives 25% and 0.10 + 0.90 × 0.25 = 0.325. Negative totals
            // clamp to 0.10.
            val heightFrac = (0.10f + 0.90f * (pctOfMax / 100f)).coerceIn(0.10f, 1f)
            Column(modifier = Modifier.fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // bar area stretches to fill remaining height
                Box(modifier = Modifier.width(12.dp).weight(1f), contentAlignment = Alignment.BottomCenter) {
                    Box(
                        modifier = Modifier
                            .width(12.dp)
                            .fillMaxHeight(heightFrac)
                            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                            .background(if (i == 6) c.accent else c.textFaint)
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(text = days[i], color = c.textFaint, fontSize = 10.sp)
            }
        }
    }
}

@Composable
fun ApiRecordRow(event: LedgerEvent, c: TFColors) {
    val sdf = HHmm
    // A null cost gets empty text in the faint colour. Costs above 0.05 use the warning colour.
    val amountColor = if (event.cost == null) c.textFaint else if (event.cost > 0.05) c.warn else c.ok
    val amountText = when {
        event.cost != null && event.cost > 0.05 -> "¥${String.format(Locale.getDefault(), "%.2f", event.cost)}"
        event.cost != null -> "¥${String.format(Locale.getDefault(), "%.2f", event.cost)}"
        else -> ""
    }
    // Newlines are dropped so the row stays one line. The ellipsis depends on the original length,
    // counted before the newlines are removed.
    val abridged = event.text.replace("\n".toRegex(), "").take(80) + if (event.text.length > 80) "…" else ""
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(c.card)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // ts is read as epoch milliseconds, which is what Date(Long) expects.
        Text(text = sdf.format(Date(event.ts)), color = c.textFaint, fontSize = 9.5.sp, modifier = Modifier.width(30.dp))
        Row(modifier = Modifier.weight(1f)) {
            Text(text = abridged, color = c.text, lineHeight = 12.sp, maxLines = 1, softWrap = false)
        }
        // cost and model column
        Column(modifier = Modifier.width(86.dp)) {
            Text(text = amountText, color = amountColor, fontSize = 10.sp)
            if (event.model != null) {
                Text(text = event.model, color = c.textFaint, fontSize = 9.sp, lineHeight = 11.sp, maxLines = 2)
            }
        }
    }
}
