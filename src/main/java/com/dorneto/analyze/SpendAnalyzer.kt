/*
 * Turns adjacent balance snapshots into ledger events, then derives spend rates, trends and days
 * left from them. classify labels each same-currency pair and takes a Context whose fields match
 * what coveredHours and p99IntervalSpend compute. windowStats combines events with samples, and
 * its per-day rate feeds trend and can feed daysLeft. Gap lengths are always measured on mono,
 * while window and event membership use ts.
 */
package com.dorneto.analyze

/**
 * 纯 Kotlin 的花费判定 / 预测引擎：相邻采样点间的余额差按规则归类为
 * 消费/充值/赠送/赠送过期；日均消耗（分/天）只在滑动窗内按真实覆盖小时计算，
 * 仅 SPEND 计入消费，超过间隙上限的断档不计入覆盖；双窗比较给出趋势。
 */
object SpendAnalyzer {
    /** 赠送余额下降判定所需的上下文：已覆盖小时数、区间消费 p99（分）、小时消费速率（分/小时）。 */
    data class Context(val coveredHours: Double, val p99IntervalSpendCents: Long, val rateHourCents: Double)

    enum class Trend { UP, FLAT, DOWN, UNKNOWN }
    data class WindowStats(val spendCents: Long, val coveredHours: Double) {
        /**
         * Example: 120 cents over 6 covered hours gives 480 cents/day; near-zero coverage returns
         * 0 instead of dividing by zero.
         */
        fun ratePerDayCents(): Double = if (coveredHours < 1e-6) 0.0 else spendCents / coveredHours * 24.0
    }

    const val COLD_START_HOURS = 24.0
    /** 连续覆盖间隙上限（3h），超过的间隙不计入覆盖。 */
    const val MAX_GAP_MS = 3 * 3_600_000L
    /**
     * Keeps the p99 threshold at 5 cents or more, so after cold start a granted drop of up to 5
     * cents still counts as SPEND even when p99 is 0.
     */
    const val THRESHOLD_FLOOR_CENTS = 5L

    fun event(cur: BalanceSnapshot, type: EventType, amount: Long, confidence: Confidence, note: String = "") =
        LedgerEvent(cur.ts, cur.currency, type, amount, confidence, note)

    /**
     * 同币种相邻快照差分，充值余额（topped）与赠送余额（granted）分开归类：
     * topped 降 → SPEND，topped 升 → TOPUP；granted 升 → GRANT，
     * granted 降 → 交由 [classifyGrantDrop] 判定为 SPEND / GRANT_EXPIRY / AMBIGUOUS。
     * 币种不同时不产生事件。
     */
    fun classify(prev: BalanceSnapshot, cur: BalanceSnapshot, ctx: Context): List<LedgerEvent> {
        if (prev.currency != cur.currency) return emptyList()
        val events = mutableListOf<LedgerEvent>()
        val dT = cur.toppedCents - prev.toppedCents         // >0 充值；<0 消费
        val dG = cur.grantedCents - prev.grantedCents       // >0 新赠送；<0 赠送消耗或过期
        // Topped and granted are judged independently, so one pair can yield two events, e.g. a
        // SPEND from topped plus a GRANT.
        if (dT < 0) events += event(cur, EventType.SPEND, -dT, Confidence.CONFIDENT, "topped")
        if (dT > 0) events += event(cur, EventType.TOPUP, dT, Confidence.CONFIDENT, "topped")
        when {
            dG > 0 -> events += event(cur, EventType.GRANT, dG, Confidence.CONFIDENT, "granted")
            dG < 0 -> events += classifyGrantDrop(prev, cur, ctx, -dG, dT)
            else -> {}
        }
        return events
    }

    private fun classifyGrantDrop(
        prev: BalanceSnapshot,
        cur: BalanceSnapshot,
        ctx: Context,
        drop: Long,
        dT: Long,
    ): LedgerEvent {
        // A grant falling exactly to zero while topped stays unchanged is always expiry. This
        // check runs before the cold-start test, so it applies even with little history.
        if (cur.grantedCents == 0L && dT == 0L) {
            return event(cur, EventType.GRANT_EXPIRY, drop, Confidence.CONFIDENT, "granted->0")
        }
        // Below 24 covered hours, the rate and p99 are not consulted and the drop is left
        // AMBIGUOUS.
        if (ctx.coveredHours < COLD_START_HOURS) {
            return event(cur, EventType.AMBIGUOUS, drop, Confidence.INFERRED, "cold-start")
        }
        // A backwards mono step is clamped to 0 hours, making byRate 0 so only the p99 threshold
        // applies.
        val hours = ((cur.mono - prev.mono).coerceAtLeast(0)) / 3_600_000.0
        val byRate = ctx.rateHourCents * hours * 3.0
        val byP99 = maxOf(ctx.p99IntervalSpendCents, THRESHOLD_FLOOR_CENTS).toDouble()
        // Example: rate 10 cents/h over 2h gives byRate 60, p99 40 gives 40, so the threshold is
        // 60. A drop of 60 is SPEND and a drop of 61 is GRANT_EXPIRY.
        return if (drop <= maxOf(byRate, byP99)) {
            event(cur, EventType.SPEND, drop, Confidence.INFERRED, "granted")
        } else {
            event(cur, EventType.GRANT_EXPIRY, drop, Confidence.INFERRED, "granted-drop>threshold")
        }
    }

    /**
     * Gaps of zero or less (duplicate or out-of-order mono) and gaps over maxGapMs add nothing.
     * Example: gaps of 1h, 5h and 2h give 3.0.
     */
    fun coveredHours(samples: List<BalanceSnapshot>, maxGapMs: Long = MAX_GAP_MS): Double {
        if (samples.size < 2) return 0.0
        var sum = 0L
        for (i in 1 until samples.size) {
            val gap = samples[i].mono - samples[i - 1].mono
            if (gap in 1..maxGapMs) sum += gap
        }
        return sum / 3_600_000.0
    }

    /**
     * 窗口 [now - windowMs, now] 内的统计：消费只累计 SPEND 事件；覆盖时长只累计
     * 起点不早于窗口起点、终点不晚于 now + 60s 的相邻采样段，且间隙在 (0, maxGapMs] 内。
     * 返回 (消费分, 覆盖小时)。
     */
    fun windowStats(
        samples: List<BalanceSnapshot>,
        events: List<LedgerEvent>,
        now: Long,
        windowMs: Long,
        maxGapMs: Long = MAX_GAP_MS,
    ): WindowStats {
        val start = now - windowMs
        var spend = 0L
        for (e in events) {
            // Both window ends are inclusive.
            if (e.ts !in start..now) continue
            if (e.type == EventType.SPEND) spend += e.amountCents
        }
        var coveredMs = 0L
        for (i in 1 until samples.size) {
            val a = samples[i - 1]
            val b = samples[i]
            // Segments are chosen by ts but measured by mono. The 60s allowance lets a sample
            // stamped just after now still count.
            if (a.ts < start || b.ts > now + 60_000L) continue
            val gap = b.mono - a.mono
            if (gap in 1..maxGapMs) coveredMs += gap
        }
        return WindowStats(spend, coveredMs / 3_600_000.0)
    }

    fun p99IntervalSpend(samples: List<BalanceSnapshot>, spentByInterval: List<Long>): Long {
        if (spentByInterval.isEmpty()) return 0L
        val sorted = spentByInterval.sorted()
        // Floor-based rank: 10 values give index 8 (the ninth smallest), and a single value gives
        // index 0.
        val idx = ((sorted.size - 1) * 0.99).toInt().coerceIn(0, sorted.size - 1)
        return sorted[idx]
    }

    /** 双窗比较趋势（6h vs 24h）：6h 速率 > 1.25×24h 速率 UP；< 0.8× DOWN；覆盖不足 UNKNOWN；零速率特判。 */
    fun trend(
        samples: List<BalanceSnapshot>,
        events: List<LedgerEvent>,
        now: Long,
    ): Trend {
        val last6h = windowStats(samples, events, now, 6 * 3_600_000L)
        val last24h = windowStats(samples, events, now, 24 * 3_600_000L)
        // 6h 窗覆盖<3h 或 24h 窗覆盖<6h => UNKNOWN（数据不足以判断方向）
        if (last6h.coveredHours < 3.0 || last24h.coveredHours < 6.0) return Trend.UNKNOWN

        val rate6h = last6h.ratePerDayCents()
        val rate24h = last24h.ratePerDayCents()
        // 24h 速率为 0：6h 也为 0 则 FLAT，否则 UP
        if (rate24h < 1e-6) return if (rate6h < 1e-6) Trend.FLAT else Trend.UP
        return when {
            // Example: with rate24h 100, above 125 is UP, below 80 is DOWN, and 80 through 125
            // inclusive is FLAT.
            rate6h > 1.25 * rate24h -> Trend.UP
            rate6h < 0.8 * rate24h -> Trend.DOWN
            else -> Trend.FLAT
        }
    }

    /** 当前余额(分) / 日速率 = 预计可支撑天数；日速率~0 或余额≤0 => null。 */
    fun daysLeft(balanceCents: Long, ratePerDayCents: Double): Double? {
        // Example: 1000 cents at 250 cents/day gives 4.0 days.
        if (ratePerDayCents <= 1e-6 || balanceCents <= 0) return null
        return balanceCents / ratePerDayCents
    }

}
