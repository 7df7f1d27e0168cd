/*
 * Two Compose screens built from shared building blocks. DetailScreen shows a seven-entry bar
 * chart of daily totals (DayBars) beside a scrolling list of ledger events (EventRow).
 * SettingsScreen copies values from Settings into remembered UI state once. Each save or toggle
 * writes the new value straight back to the Settings object and then calls onChanged. Key and
 * relay actions go to callbacks instead. Both screens draw their cards, buttons and inputs with
 * the private Section, Chip and TFTextField helpers, and each takes a TFColors palette as a
 * parameter.
 */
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
import androidx.compose.ui.text.font.FontWeight
import com.dorneto.analyze.Confidence
import com.dorneto.analyze.EventType
import com.dorneto.analyze.Money
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dorneto.data.Settings
import androidx.compose.foundation.border
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle

/**
 * Pattern is month-day hour:minute. The locale is read once, when this top-level value is first
 * initialised, so a later change to the device locale does not affect it. The single instance is
 * shared by every EventRow.
 */
private val eventTimeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

/**
 * The header row is followed by two columns: daily totals on the left and the event list on the
 * right. insetStart and insetEnd are added to an 18dp base margin on each side, so the content
 * clears any side insets the caller passes in.
 */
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
        // The column weights 0.95 and 1.5 split the width after the 14dp gap. The chart gets about
        // 39% (0.95 / 2.45) and the list about 61% (1.5 / 2.45).
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(modifier = Modifier.weight(0.95f).fillMaxHeight()) {
                Text(text = "\u6700\u8fd1 7 \u5929", color = c.textFaint, fontSize = 10.sp, letterSpacing = 1.2.sp)
                Spacer(Modifier.height(8.dp))
                DayBars(dayTotals, state.currency, c, Modifier.fillMaxWidth().weight(1f))
            }
            Column(modifier = Modifier.weight(1.5f).fillMaxHeight()) {
                Text(text = "API \u8bf7\u6c42\u8bb0\u5f55", color = c.textFaint, fontSize = 10.sp, letterSpacing = 1.2.sp)
                Spacer(Modifier.height(6.dp))
                // With no events, a centred placeholder replaces the list. Otherwise the
                // LazyColumn composes rows on demand, so a long history costs only the rows that
                // are visible.
                if (events.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(text = "\u8fd8\u6ca1\u6709\u8bb0\u5f55", color = c.textFaint, fontSize = 11.sp)
                    }
                } else {
                    // Items carry no key, so rows are matched by position when the list changes.
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(events) { event ->
                            EventRow(event, c)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One row holds the event time, a coloured type label, and the signed amount pushed to the right
 * edge.
 */
@Composable
private fun EventRow(event: LedgerEvent, colors: TFColors) {
    // The when covers EventType with no else branch. Adding a new enum value therefore fails to
    // compile until it is given a label and colour here.
    val (label, color) = when (event.type) {
        EventType.SPEND -> "消耗" to colors.text
        EventType.TOPUP -> "充值" to colors.good
        EventType.GRANT -> "赠金到账" to colors.good
        EventType.GRANT_EXPIRY -> "赠金到期" to colors.warn
        EventType.AMBIGUOUS -> "无法判定" to colors.textFaint
    }
    // Only TOPUP and GRANT count as incoming. SPEND, GRANT_EXPIRY and AMBIGUOUS all get "-", so an
    // event of unclear type is shown as money going out.
    val sign = when (event.type) { EventType.TOPUP, EventType.GRANT -> "+"; else -> "-" }
    val dark = colors.isDark
    // The row background is the screen background made slightly translucent: alpha 0.6 in dark
    // mode and 0.5 in light mode.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(colors.bg.copy(alpha = if (dark) 0.6f else 0.5f))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(eventTimeFormat.format(Date(event.ts)), color = colors.textFaint, fontSize = 11.sp)
        Spacer(Modifier.width(10.dp))
        // A type inferred rather than observed (Confidence.INFERRED) gets a faint warn-coloured
        // pill behind its label. Other confidence values get a plain Modifier with no pill.
        Text(
            label,
            color = color,
            fontSize = 11.sp,
            modifier = if (event.confidence == Confidence.INFERRED)
                Modifier.clip(RoundedCornerShape(4.dp)).background(colors.warn.copy(alpha = 0.1f))
                    .padding(horizontal = 4.dp, vertical = 1.dp)
            else Modifier
        )
        // The weighted spacer takes all free width, so the amount is always right-aligned whatever
        // the label length.
        Spacer(Modifier.weight(1f))
        // The colour is chosen from the sign string. "+" amounts use the good colour, and every
        // other amount uses the normal text colour, whatever its type colour was.
        Text(sign + Money.withSymbol(event.amountCents, event.currency), color = if (sign == "+") colors.good else colors.text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * 某个时间段的"每日消耗柱图"。用一排简单圆角色块，高度映射当日消耗——
 * 只想看"哪天多、哪天少"，不需要完美的坐标轴。**全零或无数据时显示占位文字**，
 * 别用一排贴地的 0 柱假装有数据。
 */
@Composable
private fun DayBars(dayCosts: List<Long>, currencyCode: String, colors: TFColors, modifier: Modifier) {
    // any() is false for an empty list as well as an all-zero one. So the placeholder also covers
    // no data, and max() below is never called on an empty list, where it would throw.
    val hasData = dayCosts.any { it != 0L }
    if (!hasData) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text("数据积累中", color = colors.textFaint, fontSize = 11.sp)
        }
        return
    }
    // The tallest bar defines 100%. For totals [0, 50, 200], maxV is 200 and the bar heights are
    // 2%, 25% and 100%. If every value were negative, coerceAtLeast would give 1, and each ratio
    // would then clamp to the 2% floor.
    val maxV = dayCosts.max().coerceAtLeast(1)
    Row(
        modifier,
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // There is one equally weighted column per entry, so the bar width depends only on how
        // many days are passed in. Bars sit on the bottom edge with their labels directly above.
        dayCosts.forEach { v ->
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.CenterHorizontally) {
                // 每根柱顶标当日花费，去掉货币符号以节省宽度
                Text(if (v == 0L) "0" else Money.perDay(v, currencyCode).removePrefix(Money.symbol(currencyCode)),
                    color = colors.textDim, fontSize = 9.sp, modifier = Modifier.padding(bottom = 4.dp))
                // A bar's width is 62% of its column, leaving a visible gap beyond the 8dp
                // spacing. For max 200 and a value of 2, the ratio 0.01 is lifted to 0.02, so
                // small days still show a sliver.
                Box(Modifier.fillMaxWidth(0.62f)
                    // 高度按相对最大值比例拉伸，下限 2%；maxV 至少为 1 防除零。
                    .fillMaxHeight(if (v == 0L) 0.02f else (v.toFloat() / maxV).coerceIn(0.02f, 1f))
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (v == 0L) colors.textFaint.copy(alpha = 0.15f) else colors.accent))
            }
        }
    }
}

/**
 * Every remembered field is seeded from settings only on first composition, because remember has
 * no keys. If Settings changes elsewhere while this screen is showing, the inputs keep their old
 * values. Field edits stay local until a chip is pressed.
 */
@Composable
fun SettingsScreen(
    settings: Settings,
    state: UiState,
    maskedKey: String?,
    isDeviceOwner: Boolean,
    c: TFColors,
    padStart: Int,
    padEnd: Int,
    onBack: () -> Unit,
    onSaveKey: (String) -> Unit,
    onDeleteKey: () -> Unit,
    onRefreshTick: () -> Unit,
    onChanged: () -> Unit,
    relayLinked: Boolean,
    relayHasToken: Boolean,
    onSaveRelay: (host: String, port: Int, token: String) -> Unit,
    onTestRelay: () -> Unit,
) {
    var keyInput by remember { mutableStateOf("") }
    // Zero means "unset", so a zero target or threshold appears as an empty field instead of 0.00.
    // Saving an empty or unparseable field stores 0 again, which keeps this round trip consistent.
    var targetInput by remember { mutableStateOf(if (settings.targetBalanceCents > 0) Money.plain(settings.targetBalanceCents) else "") }
    var alertInput by remember { mutableStateOf(if (settings.alertThresholdCents > 0) Money.plain(settings.alertThresholdCents) else "") }
    var refreshMin by remember { mutableStateOf(settings.refreshIntervalMin) }
    var theme by remember { mutableStateOf(settings.themeMode) }
    var nightOff by remember { mutableStateOf(settings.nightOffEnabled) }

    var relayOn by remember { mutableStateOf(settings.relayEnabled) }
    var relayHost by remember { mutableStateOf(settings.relayHost) }
    var relayPort by remember { mutableStateOf(settings.relayPort.toString()) }
    // The token field always starts empty; the stored token is never loaded into the UI.
    // relayHasToken only changes the hint text.
    var relayToken by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = (18 + padStart).dp, end = (18 + padEnd).dp, top = 10.dp, bottom = 10.dp),
    ) {
        // 标题行
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("‹ 返回", color = c.textDim, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { onBack() }.padding(horizontal = 14.dp, vertical = 10.dp))
            Spacer(Modifier.weight(1f))
            Text("设置", color = c.textFaint, fontSize = 11.sp, letterSpacing = 2.sp)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.width(48.dp))
        }

        Spacer(Modifier.height(8.dp))
        // The two columns have equal weight. Each column scrolls on its own, with its own
        // remembered scroll state.
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // 左列：API Key + 刷新
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Section("DeepSeek API Key", c) {
                    Text(maskedKey ?: "未配置", color = if (maskedKey != null) c.good else c.bad, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    TFTextField(keyInput, { keyInput = it }, "sk-…", c)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Blank input is ignored. Otherwise the key is passed on trimmed, and the
                        // field is cleared so the typed key does not stay on screen.
                        Chip("保存", c) { if (keyInput.isNotBlank()) { onSaveKey(keyInput.trim()); keyInput = "" } }
                        Chip("删除", c, danger = true) { onDeleteKey() }
                        Chip("立即刷新", c) { onRefreshTick() }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text("Key 用 Android Keystore 加密保存，不会出现在日志里。", color = c.textFaint, fontSize = 10.sp)
                }
                Section("刷新频率", c) {
                    val choices = listOf(1, 2, 5, 10, 15, 30, 60)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A chip is highlighted only when refreshMin equals its value. A stored
                        // interval outside this list highlights no chip until one is tapped.
                        for (m in choices) Chip("${m}m", c, refreshMin == m) {
                            refreshMin = m; settings.refreshIntervalMin = m; onChanged()
                        }
                    }
                }
            }
            // 右列：目标/阈值 + 主题 + 审批 + 设备状态
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Section("提醒与目标", c) {
                    Text("余额目标（留空则不显示进度条）", color = c.textDim, fontSize = 10.sp)
                    Spacer(Modifier.height(4.dp))
                    TFTextField(targetInput, { targetInput = it }, "例如 100.00", c)
                    Spacer(Modifier.height(4.dp))
                    // A failed parse falls back to 0L, so a typo clears the target instead of
                    // keeping the previous value.
                    Chip("保存目标", c) { settings.targetBalanceCents = Money.parseCents(targetInput) ?: 0L; onChanged() }
                    Spacer(Modifier.height(8.dp))
                    Text("余量提醒阈值（元）", color = c.textDim, fontSize = 10.sp)
                    Spacer(Modifier.height(4.dp))
                    TFTextField(alertInput, { alertInput = it }, "例如 10.00", c)
                    Spacer(Modifier.height(4.dp))
                    Chip("保存阈值", c) { settings.alertThresholdCents = Money.parseCents(alertInput) ?: 0L; onChanged() }
                }
                Section("外观", c) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Theme codes are 0 (follow the system), 1 (light) and 2 (dark). The local
                        // theme variable only drives chip highlighting, while the Settings write
                        // is what onChanged reacts to.
                        Chip("跟随系统", c, theme == 0) { theme = 0; settings.themeMode = 0; onChanged() }
                        Chip("浅色", c, theme == 1) { theme = 1; settings.themeMode = 1; onChanged() }
                        Chip("深色", c, theme == 2) { theme = 2; settings.themeMode = 2; onChanged() }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("夜间息屏（省寿命，牺牲可瞥性）", color = c.textDim, fontSize = 10.sp)
                        Spacer(Modifier.weight(1f))
                        // The local flag is flipped first, and that new value is what gets
                        // written, so the chip label and the stored setting stay in step.
                        Chip(if (nightOff) "开" else "关", c, nightOff) { nightOff = !nightOff; settings.nightOffEnabled = nightOff; onChanged() }
                    }
                }
                Section("DSH 审批", c) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("接管权限确认", color = c.textDim, fontSize = 10.sp)
                        Spacer(Modifier.weight(1f))
                        Chip(if (relayOn) "开" else "关", c, relayOn) {
                            relayOn = !relayOn
                            settings.relayEnabled = relayOn
                            // The toggle sends an empty token, not relayToken, so a token typed
                            // but not yet saved is not sent by toggling. A port that does not
                            // parse as an Int, such as "" or "abc", becomes 18778.
                            onSaveRelay(relayHost, relayPort.toIntOrNull() ?: 18778, "")
                            onChanged()
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    TFTextField(relayHost, { relayHost = it }, "中转地址 10.0.90.176", c)
                    Spacer(Modifier.height(4.dp))
                    TFTextField(relayPort, { relayPort = it }, "端口 18778", c)
                    Spacer(Modifier.height(4.dp))
                    TFTextField(
                        relayToken,
                        { relayToken = it },
                        if (relayHasToken) "令牌已设置，留空不修改" else "令牌",
                        c,
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The host, port and typed token are sent together. The same 18778
                        // fallback applies to the port.
                        Chip("保存并重连", c) {
                            onSaveRelay(relayHost, relayPort.toIntOrNull() ?: 18778, relayToken)
                            // The token is cleared after being handed off so it does not stay in
                            // the field. The hint then reflects relayHasToken on the next
                            // composition.
                            relayToken = ""
                            onChanged()
                        }
                        Chip("发测试", c) { onTestRelay() }
                    }
                    Spacer(Modifier.height(4.dp))
                    // There are three states. When the relay is off, a neutral note is shown. When
                    // it is on and linked, a confirmation is shown. When it is on but not linked,
                    // the only warn-coloured message appears.
                    Text(
                        if (!relayOn) "关闭时权限确认只在 Mac 上弹出。" else if (relayLinked) "已连接中转 · 请求会以全屏显示在这台设备上" else "未连接中转 · 检查地址与令牌",
                        color = if (relayOn && !relayLinked) c.warn else c.textFaint,
                        fontSize = 10.sp,
                    )
                }
                Section("设备状态", c) {
                    val msg = if (isDeviceOwner) "Device Owner 已激活 · 锁定任务可用" else "未激活 Device Owner · 当前为普通全屏模式"
                    Text(msg, color = if (isDeviceOwner) c.good else c.warn, fontSize = 11.sp)
                    Spacer(Modifier.height(6.dp))
                    // Locale.US keeps a "." decimal point whatever the device locale, and %.1f
                    // rounds to one place, so 12.34 hours shows as "12.3h".
                    Text("状态：${state.status.name} · 覆盖 ${String.format(Locale.US, "%.1f", state.coveredHours)}h", color = c.textFaint, fontSize = 10.sp)
                }
            }
        }
    }
}

/**
 * The order is clip, then background, then border, then padding. This keeps the fill inside the
 * rounded corners, draws the stroke on the same shape, and insets the title and content by 12dp.
 */
@Composable
private fun Section(title: String, colors: TFColors, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.card)
            .border(1.dp, colors.cardStroke, RoundedCornerShape(14.dp))
            .padding(12.dp)
    ) {
        Text(
            text = title,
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
    label: String,
    colors: TFColors,
    selected: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    // danger is checked before selected, so when both are true the chip shows the bad color, not
    // accent. fg below uses the same order so text and fill always match.
    val bg: Color = when {
        danger -> colors.bad.copy(alpha = 0.12f)
        selected -> colors.accent.copy(alpha = 0.16f)
        else -> colors.textFaint.copy(alpha = 0.1f)
    }
    val fg: Color = when {
        danger -> colors.bad
        selected -> colors.accent
        else -> colors.textDim
    }
    // clickable comes after clip and background and before padding. So the whole padded pill
    // responds to taps, and the press indication stays inside the rounded shape.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = fg,
        fontSize = 11.sp
    )
}

/**
 * A single-line text input with a custom placeholder, drawn on a translucent background inside a
 * stroked rounded box.
 */
@Composable
private fun TFTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    colors: TFColors
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.bg.copy(alpha = 0.7f))
            .border(1.dp, colors.cardStroke, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The placeholder and the field share one Box at TopStart, so the hint sits under the
        // cursor position. It is composed only while value is empty and disappears on the first
        // character.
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
