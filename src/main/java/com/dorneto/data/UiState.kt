package com.dorneto.data

import com.dorneto.analyze.SpendAnalyzer

/** Everything the dashboard needs, in one immutable snapshot. */
data class UiState(
    val status: Status = Status.NO_KEY,
    val currency: String = "CNY",
    val remainingCents: Long = 0,
    val grantedCents: Long = 0,
    val toppedCents: Long = 0,
    /** Total spent today (cents). */
    val todaySpendCents: Long = 0,
    /** Burn rate ¢/day; meaningful only when [rateTrustworthy]. */
    val ratePerDayCents: Double = 0.0,
    /** Span of sampled history the rate is based on. */
    val coveredHours: Double = 0.0,
    /** Days of balance left, or null when unknown. */
    val daysLeft: Double? = null,
    val trend: SpendAnalyzer.Trend = SpendAnalyzer.Trend.UNKNOWN,
    val lastOkAt: Long = 0,
    val lastError: String? = null,
    /** Sparkline points. */
    val spark: List<Float> = emptyList(),
    val isAvailable: Boolean = true,
    val hasData: Boolean = false
) {
    /** True once enough span has been sampled for the burn rate to be shown. */
    val rateTrustworthy: Boolean get() = coveredHours >= 6.0 && ratePerDayCents > 0.0

    /** Burning less than 10 ¢/day — too little to matter day to day. */
    val rateTooSmall: Boolean get() = coveredHours >= 6.0 && ratePerDayCents > 0.0 && ratePerDayCents < 10.0
}
