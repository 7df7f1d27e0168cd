/*
 * Balance reply with an availability flag and per-currency entries, from which primary picks one.
 */
package com.dorneto.data

data class BalanceResponse(
    val available: Boolean,
    val infos: List<BalanceInfo>,
) {
    /** CNY 优先, 否则第一币种; 空 -> null */
    fun primary(): BalanceInfo? =
        infos.firstOrNull { it.currency.equals("CNY", ignoreCase = true) } ?: infos.firstOrNull()
}
