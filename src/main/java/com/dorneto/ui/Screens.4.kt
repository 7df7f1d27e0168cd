package com.dorneto.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorneto.analyze.Money
import com.dorneto.data.Settings
import com.dorneto.data.UiState
import java.util.Locale

/**
 * Settings editor. Every control writes straight into settings and then calls onChanged, so
 * onChanged runs after each individual change rather than once per screen.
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
    // These remember calls have no keys. Each field is seeded from settings only on first
    // composition, and later changes to settings do not reset what is typed.
    var keyInput by remember { mutableStateOf("") }
    // A stored value of 0 or less shows an empty field, because 0 means no target or no threshold.
    var targetInput by remember { mutableStateOf(if (settings.targetBalanceCents > 0) Money.plain(settings.targetBalanceCents) else "") }
    var alertInput by remember { mutableStateOf(if (settings.alertThresholdCents > 0) Money.plain(settings.alertThresholdCents) else "") }
    var refreshMin by remember { mutableStateOf(settings.refreshIntervalMin) }
    var theme by remember { mutableStateOf(settings.themeMode) }
    var nightOff by remember { mutableStateOf(settings.nightOffEnabled) }

    var relayOn by remember { mutableStateOf(settings.relayEnabled) }
    var relayHost by remember { mutableStateOf(settings.relayHost) }
    var relayPort by remember { mutableStateOf(settings.relayPort.toString()) }
    // The token starts empty and is never filled in from storage. The placeholder only shows
    // whether one is already set.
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
                        // Blank input is ignored. The key is trimmed before saving, and the field
                        // is cleared so it does not stay on screen.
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
                        for (m in choices) Chip("${m}m", c, refreshMin == m) {
                            // The highlight reads refreshMin, so it is set together with the
                            // stored value to update the selected chip immediately.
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
                    // Empty or unparsable text becomes 0L, which clears the target.
                    Chip("保存目标", c) { settings.targetBalanceCents = Money.parseCents(targetInput) ?: 0L; onChanged() }
                    Spacer(Modifier.height(8.dp))
                    Text("余量提醒阈值（元）", color = c.textDim, fontSize = 10.sp)
                    Spacer(Modifier.height(4.dp))
                    TFTextField(alertInput, { alertInput = it }, "例如 10.00", c)
                    Spacer(Modifier.height(4.dp))
                    // The threshold follows the same rule: empty or invalid input stores 0 and
                    // clears it.
                    Chip("保存阈值", c) { settings.alertThresholdCents = Money.parseCents(alertInput) ?: 0L; onChanged() }
                }
                Section("外观", c) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Theme codes are 0 for system, 1 for light and 2 for dark, as the chip
                        // labels show.
                        Chip("跟随系统", c, theme == 0) { theme = 0; settings.themeMode = 0; onChanged() }
                        Chip("浅色", c, theme == 1) { theme = 1; settings.themeMode = 1; onChanged() }
                        Chip("深色", c, theme == 2) { theme = 2; settings.themeMode = 2; onChanged() }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("夜间息屏（省寿命，牺牲可瞥性）", color = c.textDim, fontSize = 10.sp)
                        Spacer(Modifier.weight(1f))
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
                            // Toggling sends an empty token rather than the typed one, so
                            // switching on or off never submits what is in the token field. Only
                            // empty or non-numeric port text falls back to 18778. Any other
                            // integer is passed as typed.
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
                        Chip("保存并重连", c) {
                            onSaveRelay(relayHost, relayPort.toIntOrNull() ?: 18778, relayToken)
                            // The token is cleared after sending, so it is not kept in memory for
                            // display or resent by a later save.
                            relayToken = ""
                            onChanged()
                        }
                        Chip("发测试", c) { onTestRelay() }
                    }
                    Spacer(Modifier.height(4.dp))
                    // Messages are checked in order: disabled, then linked, then not linked. Only
                    // the enabled but unlinked case uses the warning colour.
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
                    // Locale.US keeps a dot as the decimal mark on every device. For example,
                    // 12.34 hours shows as "12.3h".
                    Text("状态：${state.status.name} · 覆盖 ${String.format(Locale.US, "%.1f", state.coveredHours)}h", color = c.textFaint, fontSize = 10.sp)
                }
            }
        }
    }
}
