/*
 * Renders the home screen from a UiState as two side-by-side cards filling the viewport: a wider
 * balance card on the left and a 24-hour spend-speed card on the right. Both cards go through
 * TFCard for the gradient fill, hairline border and clipping. Tapping the left card opens detail
 * and tapping the right card calls onRefresh. The balance card animates its cent value and splits
 * it into integer and fraction text, while the speed card draws a sparkline from 0..1 points.
 * Days-left, speed and last-update labels are rebuilt by the private helpers on every
 * recomposition, so the age label only moves when the caller passes a new nowMs.
 */
package com.dorneto.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorneto.analyze.Money
import com.dorneto.analyze.SpendAnalyzer
import com.dorneto.data.Status
import com.dorneto.data.UiState
import kotlin.math.abs
import kotlin.math.roundToLong

/** 首页：两张卡片（左主卡 + 右速度卡），撑满视口。 */
@Composable
fun HomeScreen(
    state: UiState, c: TFColors,
    padStart: Int, padEnd: Int, nowMs: Long,
    onOpenDetail: () -> Unit, onOpenSettings: () -> Unit, onDebugUnlock: (() -> Unit)? = null,
    onRefresh: () -> Unit,
) {
    // padStart and padEnd are plain Ints added to a 20dp base, so padStart = 24 yields 44dp of
    // start padding.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = (padStart + 20).dp, top = 12.dp, end = (padEnd + 20).dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weights 1.18 : 1 give the balance card about 54% of the width left after the 14dp gap,
        // for example 1.18 / 2.18 ≈ 0.54.
        RemainingCard(
            state, c,
            Modifier
                .weight(1.18f)
                .fillMaxHeight(),
            onOpenDetail, onOpenSettings, onDebugUnlock,
        )
        // nowMs is used only by agoText for the "更新" label.
        SpeedCard(
            state, c, Modifier.weight(1f).fillMaxHeight(), nowMs, onRefresh,
        )
    }
}

/** 通用卡片：渐变填充 + 发丝边，clip 裁内容。 */
@Composable
private fun TFCard(mod: Modifier, colors: TFColors, content: @Composable () -> Unit) {
    // Clip comes before background so the gradient follows the 24dp corners, and the border reuses
    // the same shape. isDark picks a near-black pair; otherwise the gradient runs from white to
    // off-white.
    Box(
        modifier = mod
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(if (colors.isDark) 0xFF15171C else 0xFFFFFFFF),
                        Color(if (colors.isDark) 0xFF0E0F13 else 0xFFFBFBFD),
                    ),
                ),
            )
            .border(1.dp, colors.cardStroke, RoundedCornerShape(24.dp)),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

@Composable
private fun RemainingCard(
    state: UiState, colors: TFColors, mod: Modifier,
    onOpenDetail: () -> Unit, onOpenSettings: () -> Unit, onDebugUnlock: (() -> Unit)?,
) {
    // 余额数字滚动动画
    val target = state.remainingCents.toFloat()
    // Animates from the previous value to the new remainingCents over 900 ms whenever the target
    // changes.
    val anim by animateFloatAsState(
        target, tween(900), label = "remaining",
    )
    // Once the animation is within half a cent, the exact Long from state is shown rather than the
    // rounded Float.
    val shown = if (abs(anim - target) < 0.5f) state.remainingCents
    else anim.roundToLong()

    // The whole card opens detail. The settings text inside has its own combinedClickable, which
    // takes taps that land on it.
    TFCard(mod.clickable(onClick = onOpenDetail), colors) {
        Column(Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 18.dp)) {
            // 顶行：标 + Pill + 设置小字
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "剩余额度", color = colors.textDim, fontSize = 11.sp,
                    fontWeight = FontWeight.Medium, letterSpacing = 1.6.sp,
                )
                Spacer(Modifier.width(10.dp))
                StatusPill(state, colors)
                Spacer(Modifier.weight(1f))
                // A short tap opens settings. A long press calls onDebugUnlock only when it is
                // non-null and does nothing otherwise.
                Text(
                    "设置", color = colors.textFaint, fontSize = 10.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .combinedClickable(onClick = onOpenSettings, onLongClick = { onDebugUnlock?.invoke() })
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                )
            }
            // 头号数字（撑起主要视觉重量，占满中部）
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.CenterStart) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        Money.symbol(state.currency), color = colors.textDim, fontSize = 24.sp,
                        fontWeight = FontWeight.Light,
                        modifier = Modifier.padding(end = 3.dp, bottom = 9.dp),
                    )
                    // Integer part of the cents, for example shown = 123456 passes 1234 to
                    // NumberFormat.thousands.
                    Text(
                        NumberFormat.thousands(shown / 100), color = colors.text, fontSize = 54.sp,
                        fontWeight = FontWeight.Light, letterSpacing = (-2).sp, lineHeight = 58.sp,
                    )
                    // Two-digit fraction: 123456 gives "56", and 5 gives "05" because of the zero
                    // padding.
                    val frac = (shown % 100).toString().padStart(2, '0')
                    Text(
                        ".$frac", color = colors.textDim, fontSize = 28.sp, fontWeight = FontWeight.Light,
                        letterSpacing = (-0.5).sp, modifier = Modifier.padding(bottom = 7.dp),
                    )
                }
            }
            // 二行：微指标
            if (state.hasData) {
                // Both metrics take weight 1, so today's spend sits left and days left is
                // right-aligned in the other half.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Metric("今日消耗", Money.withSymbol(state.todaySpendCents, state.currency), colors, Modifier.weight(1f))
                    Metric("可用天数", daysText(state), colors, Modifier.weight(1f), TextAlign.End)
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    Text("充值 ${Money.withSymbol(state.toppedCents, state.currency)}",
                        color = colors.textFaint, fontSize = 11.sp)
                    Text("赠金 ${Money.withSymbol(state.grantedCents, state.currency)}",
                        color = colors.textFaint, fontSize = 11.sp)
                }
            } else {
                // Without data, the card shows a prompt when no key is configured and a loading
                // line for every other status.
                Text(
                    if (state.status == Status.NO_KEY) "尚未配置 API Key · 点此进入设置" else "正在读取余额…",
                    color = colors.textFaint, fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Stacks a faint label over a value. With TextAlign.End, the value is given full width, because
 * alignment has no effect on text that is only as wide as its content.
 */
@Composable
private fun Metric(label: String, value: String, colors: TFColors, mod: Modifier, align: TextAlign = TextAlign.Start) =
    Column(mod) {
        Text(label, color = colors.textFaint, fontSize = 10.sp, letterSpacing = 0.8.sp)
        Spacer(Modifier.height(3.dp))
        Text(
            value, color = colors.text, fontSize = 17.sp, fontWeight = FontWeight.Medium,
            textAlign = align, modifier = if (align == TextAlign.End) Modifier.fillMaxWidth() else Modifier,
        )
    }

@Composable
private fun SpeedCard(state: UiState, colors: TFColors, mod: Modifier, nowMs: Long, onRefresh: () -> Unit) {
    // Tapping anywhere on the speed card calls onRefresh.
    TFCard(mod.clickable(onClick = onRefresh), colors) {
        Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("24 小时", color = colors.textDim, fontSize = 11.sp,
                    fontWeight = FontWeight.Medium, letterSpacing = 1.6.sp)
                Spacer(Modifier.weight(1f))
                TrendChip(state.trend, colors)
            }
            Spacer(Modifier.height(10.dp))
            // 图表：占满中区，顶对齐让底部数字行贴底
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                // At least two points are needed to draw a curve; otherwise a centred placeholder
                // fills the chart area.
                if (state.spark.size >= 2) {
                    Sparkline(state.spark, colors)
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("数据积累中", color = colors.textFaint, fontSize = 11.sp)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Column {
                    Text("消耗速度", color = colors.textFaint, fontSize = 10.sp, letterSpacing = 0.8.sp)
                    Spacer(Modifier.height(3.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(speedText(state), color = colors.text, fontSize = 19.sp, fontWeight = FontWeight.Medium)
                        // The "/天" suffix appears only when the rate is trustworthy, matching
                        // speedText, which returns a dash in that case.
                        Text(if (state.rateTrustworthy) "/天" else "", color = colors.textDim, fontSize = 11.sp,
                            modifier = Modifier.padding(start = 2.dp, bottom = 2.dp))
                    }
                }
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    Text("更新", color = colors.textFaint, fontSize = 10.sp)
                    Spacer(Modifier.height(3.dp))
                    Text(agoText(state.lastOkAt, nowMs), color = colors.textDim, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Expects values in 0..1, clamps them, and insets the plot 6px on every side. For example, a width
 * of 200 with 5 points gives stepX = (200 − 12) / 4 = 47. y(1) = 6 is the top and y(0) = h − 6 is
 * the bottom.
 */
@Composable
private fun Sparkline(list: List<Float>, colors: TFColors) {
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        val stepX = if (list.size > 1) (w - 2 * 6f) / (list.size - 1) else 0f
        val innerH = h - 2 * 6f
        fun y(v: Float) = 6f + (1f - v.coerceIn(0f, 1f)) * innerH

        val line = Path().also { p ->
            list.forEachIndexed { i, v ->
                val x = 6f + i * stepX; val yy = y(v)
                if (i == 0) p.moveTo(x, yy) else {
                    val px = 6f + (i - 1) * stepX; val py = y(list[i - 1])
                    val cx = (px + x) / 2f
                    // Both control points sit at the horizontal midpoint, at the previous and
                    // current heights. This gives an S-curve with flat tangents at each point, and
                    // it stays between the two heights because a Bézier curve stays inside its
                    // control hull.
                    p.cubicTo(cx, py, cx, yy, x, yy)
                }
            }
        }
        // The fill starts at the bottom edge under the first point, rises to it, follows the same
        // curves as the line, then drops to the bottom under the last point and closes.
        val fill = Path().also { p ->
            list.forEachIndexed { i, v ->
                val x = 6f + i * stepX; val yy = y(v)
                if (i == 0) { p.moveTo(x, h); p.lineTo(x, yy) } else {
                    val px = 6f + (i - 1) * stepX; val py = y(list[i - 1])
                    val cx = (px + x) / 2f
                    p.cubicTo(cx, py, cx, yy, x, yy)
                }
            }
            p.lineTo(6f + (list.size - 1) * stepX, h); p.close()
        }
        // The fill is drawn first so the stroke lies on top. Its alpha fades from 0.22 at the top
        // to 0.01 at the bottom.
        drawPath(fill, Brush.verticalGradient(
            listOf(colors.accent.copy(alpha = 0.22f), colors.accent.copy(alpha = 0.01f))))
        drawPath(line, Brush.horizontalGradient(listOf(colors.accent, colors.accent2)),
            style = Stroke(width = 2.2f * density, cap = StrokeCap.Round))

        // Marks the latest point. An accent circle of 4.2dp radius is overlaid with a
        // background-coloured 1.8dp circle, which leaves a ring.
        val lx = 6f + (list.size - 1) * stepX; val ly = y(list.last())
        drawCircle(colors.accent, 4.2f * density, Offset(lx, ly))
        drawCircle(colors.bg, 1.8f * density, Offset(lx, ly))
    }
}

@Composable
private fun StatusPill(state: UiState, colors: TFColors) {
    // The when covers every Status value, so adding a status needs a new branch here. The colour
    // serves as the dot, the label text and a 12%-alpha background.
    val (dot, label) = when (state.status) {
        Status.CONNECTED -> colors.good to "已连接"
        Status.CONNECTING -> colors.accent to "连接中"
        Status.STALE -> colors.warn to "数据陈旧"
        Status.INVALID_KEY -> colors.bad to "Key 无效"
        Status.RATE_LIMITED -> colors.warn to "限流"
        Status.INSUFFICIENT -> colors.warn to "余额不足"
        Status.NO_KEY -> colors.textFaint to "未配置"
    }
    Row(
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(dot.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(5.dp).clip(CircleShape).background(dot))
        Spacer(Modifier.width(5.dp))
        Text(label, color = dot, fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun TrendChip(trend: SpendAnalyzer.Trend, colors: TFColors) {
    // UP is shown in warn colour and DOWN in good colour, because faster spending is the unwelcome
    // direction.
    val (text, color) = when (trend) {
        SpendAnalyzer.Trend.UP -> "消耗加快" to colors.warn
        SpendAnalyzer.Trend.DOWN -> "消耗放缓" to colors.good
        SpendAnalyzer.Trend.FLAT -> "平稳" to colors.textDim
        SpendAnalyzer.Trend.UNKNOWN -> "—" to colors.textFaint
    }
    Text(text, color = color, fontSize = 10.sp)
}

// ---- 文案拼装（从 UiState 现场派生） ----
private fun speedText(s: UiState): String = when {
    // Shows a dash without data or without a trustworthy rate. Rates under 10 cents a day display
    // as "<" plus the 10-cent per-day amount, for example 7.3 → "<" + perDay(10). Other rates are
    // rounded, so 1234.6 → 1235.
    !s.hasData || !s.rateTrustworthy -> "—"
    s.ratePerDayCents < 10.0 -> "<" + Money.perDay(10L, s.currency)
    else -> Money.perDay(s.ratePerDayCents.roundToLong(), s.currency)
}

private fun daysText(s: UiState): String {
    // A null daysLeft shows a dash.
    val d = s.daysLeft ?: return "—"
    // Values of 999 or more are capped as "999+". Smaller values are truncated toward zero, so
    // 12.9 shows "12 天".
    return if (d >= 999.0) "999+ 天" else "${d.toInt()} 天"
}

private fun agoText(lastOkAt: Long, now: Long): String {
    // A lastOkAt of zero or less shows a dash.
    if (lastOkAt <= 0) return "—"
    val diff = now - lastOkAt
    // A timestamp later than now reads as just now instead of a negative age.
    if (diff < 0) return "刚刚"
    // Minutes are floored. For example, 150 000 ms → 2 → "2 分钟前", 90 minutes → "1 小时前", and 3000
    // minutes → "2 天前".
    val min = diff / 60_000
    return when {
        min < 1 -> "刚刚"
        min < 60 -> "$min 分钟前"
        min < 24 * 60 -> "${min / 60} 小时前"
        else -> "${min / (24 * 60)} 天前"
    }
}
