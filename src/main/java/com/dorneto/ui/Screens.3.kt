package com.dorneto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorneto.analyze.Money

/**
 * 某个时间段的"每日消耗柱图"。用一排简单圆角色块，高度映射当日消耗——
 * 只想看"哪天多、哪天少"，不需要完美的坐标轴。**全零或无数据时显示占位文字**，
 * 别用一排贴地的 0 柱假装有数据。
 */
@Composable
private fun DayBars(dayCosts: List<Long>, currencyCode: String, colors: TFColors, modifier: Modifier) {
    // An empty list also lands here, because any() is false on it, so max() below is never called
    // on an empty list and cannot throw.
    val hasData = dayCosts.any { it != 0L }
    if (!hasData) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text("数据积累中", color = colors.textFaint, fontSize = 11.sp)
        }
        return
    }
    // If every value is negative, the max is negative; the floor of 1 keeps the divisor positive.
    val maxV = dayCosts.max().coerceAtLeast(1)
    Row(
        modifier,
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        dayCosts.forEach { v ->
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.CenterHorizontally) {
                // 每根柱顶标当日花费，去掉货币符号以节省宽度
                Text(if (v == 0L) "0" else Money.perDay(v, currencyCode).removePrefix(Money.symbol(currencyCode)),
                    color = colors.textDim, fontSize = 9.sp, modifier = Modifier.padding(bottom = 4.dp))
                // With maxV 200, a day costing 50 fills 25% of the height, a day costing 1 is
                // raised to 2%, and negative days also clamp to 2%.
                Box(Modifier.fillMaxWidth(0.62f)
                    // 高度按相对最大值比例拉伸，下限 2%；maxV 至少为 1 防除零。
                    .fillMaxHeight(if (v == 0L) 0.02f else (v.toFloat() / maxV).coerceIn(0.02f, 1f))
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (v == 0L) colors.textFaint.copy(alpha = 0.15f) else colors.accent))
            }
        }
    }
}
