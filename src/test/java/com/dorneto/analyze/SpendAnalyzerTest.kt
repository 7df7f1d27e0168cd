/*
 * Checks how SpendAnalyzer turns two balance snapshots into ledger events and how it derives
 * covered hours, windowed rates, a p99 interval spend, a trend and days left. A topped-up drop is
 * spend, a topped-up rise is a top-up and a granted rise is a grant. A granted drop becomes spend,
 * expiry or ambiguous according to a threshold taken from the Context.
 */
package com.dorneto.analyze

import com.dorneto.analyze.SpendAnalyzer.Context
import com.dorneto.analyze.SpendAnalyzer.Trend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SpendAnalyzerTest {
    private val h = 3_600_000L
    /**
     * warm feeds the threshold arithmetic with a rate of 2 ¢/h and a p99 of 3; cold has no rate
     * and only 2 covered hours.
     */
    private val warm = Context(coveredHours = 30.0, p99IntervalSpendCents = 3, rateHourCents = 2.0)
    private val cold = Context(coveredHours = 2.0, p99IntervalSpendCents = 0, rateHourCents = 0.0)

    /**
     * Total is granted + topped, and mono defaults to ts.
     */
    private fun snap(ts: Long, granted: Long, topped: Long, currency: String = "CNY", mono: Long = ts) =
        BalanceSnapshot(ts, mono, currency, granted + topped, granted, topped, true)

    private fun kinds(events: List<LedgerEvent>) = events.map { Triple(it.type, it.amountCents, it.confidence) }

    @Test
    fun classifyJudgesToppedAndGrantedApart() {
        assertEquals(
            listOf(Triple(EventType.SPEND, 100L, Confidence.CONFIDENT), Triple(EventType.GRANT, 50L, Confidence.CONFIDENT)),
            kinds(SpendAnalyzer.classify(snap(0, 100, 1_000), snap(h, 150, 900), warm)),
        )
        assertEquals(listOf(Triple(EventType.TOPUP, 500L, Confidence.CONFIDENT)),
            kinds(SpendAnalyzer.classify(snap(0, 0, 1_000), snap(h, 0, 1_500), warm)))
        assertTrue(SpendAnalyzer.classify(snap(0, 0, 1_000), snap(h, 0, 900, currency = "USD"), warm).isEmpty())
        assertTrue(SpendAnalyzer.classify(snap(0, 10, 1_000), snap(h, 10, 1_000), warm).isEmpty())
    }

    @Test
    fun grantDropIsExpiryColdStartOrSpendByThreshold() {
        val expiry = Triple(EventType.GRANT_EXPIRY, 100L, Confidence.CONFIDENT)
        assertEquals(listOf(expiry), kinds(SpendAnalyzer.classify(snap(0, 100, 1_000), snap(h, 0, 1_000), cold)))
        // In the cold context a partial granted drop of 40 is AMBIGUOUS and INFERRED, not expiry.
        assertEquals(listOf(Triple(EventType.AMBIGUOUS, 40L, Confidence.INFERRED)),
            kinds(SpendAnalyzer.classify(snap(0, 100, 1_000), snap(h, 60, 1_000), cold)))
        // 2 ¢/h over 1.5 h, three times over, gives 9; p99 3 is raised to the floor of 5.
        val start = snap(0, 100, 1_000)
        assertEquals(EventType.SPEND, SpendAnalyzer.classify(start, snap(h * 3 / 2, 91, 1_000), warm).single().type)
        assertEquals(EventType.GRANT_EXPIRY, SpendAnalyzer.classify(start, snap(h * 3 / 2, 90, 1_000), warm).single().type)
        // A monotonic clock that went backwards leaves only the floor of 5.
        assertEquals(EventType.SPEND, SpendAnalyzer.classify(start, snap(h, 95, 1_000, mono = -1), warm).single().type)
        // With the wall-clock 1 h the threshold would be 2 × 1 × 3 = 6, which would make this drop
        // of 6 spend, so elapsed time comes from mono.
        assertEquals(EventType.GRANT_EXPIRY, SpendAnalyzer.classify(start, snap(h, 94, 1_000, mono = -1), warm).single().type)
    }

    @Test
    fun coverageAndWindowsCountOnlyGapsUpToTheCap() {
        val samples = listOf(0L, 1L, 5L, 6L).map { snap(it * h, 0, 1_000) }
        // The gaps are 1, 4 and 1 h; the 4 h gap is over the cap, so 2 h are covered.
        assertEquals(2.0, SpendAnalyzer.coveredHours(samples), 1e-9)
        assertEquals(0.0, SpendAnalyzer.coveredHours(samples.take(1)), 1e-9)
        val events = listOf(
            LedgerEvent(2 * h, "CNY", EventType.SPEND, 30, Confidence.CONFIDENT),
            LedgerEvent(6 * h, "CNY", EventType.SPEND, 20, Confidence.CONFIDENT),
            LedgerEvent(3 * h, "CNY", EventType.TOPUP, 500, Confidence.CONFIDENT),
            LedgerEvent(0, "CNY", EventType.SPEND, 1_000, Confidence.CONFIDENT),
        )
        // Window [1 h, 6 h]: the segment starting at 0 is outside, the 4 h gap is over the cap.
        val w = SpendAnalyzer.windowStats(samples, events, now = 6 * h, windowMs = 5 * h)
        // Spend counts even inside an uncovered gap, so 30 at 2 h plus 20 at 6 h is 50; the top-up
        // and the spend at 0 are not counted.
        assertEquals(SpendAnalyzer.WindowStats(50, 1.0), w)
        // 50 ¢ over 1 covered hour is 50 × 24 = 1200 ¢ a day, and zero covered hours give 0.
        assertEquals(1_200.0, w.ratePerDayCents(), 1e-9)
        assertEquals(0.0, SpendAnalyzer.WindowStats(50, 0.0).ratePerDayCents(), 1e-9)
    }

    @Test
    fun p99TakesTheLowerNearestRank() {
        // Sorted 1..10, 0.99 × 10 = 9.9 rounds down to rank 9, which is the value 9; no spends
        // gives 0.
        assertEquals(9L, SpendAnalyzer.p99IntervalSpend(emptyList(), (10L downTo 1L).toList()))
        assertEquals(0L, SpendAnalyzer.p99IntervalSpend(emptyList(), emptyList()))
    }

    @Test
    fun trendComparesTheSixHourRateWithTheDay() {
        val now = 24 * h
        val samples = (0..24L).map { snap(it * h, 0, 1_000) }
        fun trend(lastSixHours: Long, before: Long = 10) = SpendAnalyzer.trend(samples,
            (0..24L).map { LedgerEvent(it * h, "CNY", EventType.SPEND, if (it >= 18) lastSixHours else before, Confidence.CONFIDENT) }, now)
        // Spends of 10 all day give FLAT, while 30 in the last six hours gives UP and 0 gives
        // DOWN. With nothing spent before, 5 is UP and 0 is FLAT.
        assertEquals(Trend.FLAT, trend(10))
        assertEquals(Trend.UP, trend(30))
        assertEquals(Trend.DOWN, trend(0))
        assertEquals(Trend.FLAT, trend(0, before = 0))
        assertEquals(Trend.UP, trend(5, before = 0))
        // Three samples covering only the last two hours, with no events, give UNKNOWN rather than
        // FLAT.
        assertEquals(Trend.UNKNOWN, SpendAnalyzer.trend(samples.takeLast(3), emptyList(), now))
    }

    @Test
    fun daysLeftNeedsARateAndABalance() {
        // A balance of 1000 ¢ at 100 ¢ a day lasts 1000 / 100 = 10 days, and a zero rate or a zero
        // balance gives null.
        assertEquals(10.0, SpendAnalyzer.daysLeft(1_000, 100.0)!!, 1e-9)
        assertNull(SpendAnalyzer.daysLeft(1_000, 0.0))
        assertNull(SpendAnalyzer.daysLeft(0, 100.0))
    }
}
