/*
 * Runs Db on Robolectric's application context and checks how snapshots and ledger events are
 * stored, replaced, pruned and read back, and how lastWeekSpend buckets spend by calendar day.
 */
package com.dorneto.data

import androidx.test.core.app.ApplicationProvider
import com.dorneto.analyze.BalanceSnapshot
import com.dorneto.analyze.Confidence
import com.dorneto.analyze.EventType
import com.dorneto.analyze.LedgerEvent
import com.dorneto.lastWeekSpend
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DbTest {
    private val db = Db(ApplicationProvider.getApplicationContext())

    private fun sample(ts: Long, total: Long, currency: String = "CNY") = BalanceSnapshot(ts, ts, currency, total, 0, total, true)
    private fun spend(ts: Long, cents: Long, type: EventType = EventType.SPEND, currency: String = "CNY") =
        LedgerEvent(ts, currency, type, cents, Confidence.CONFIDENT, "n")

    @Test
    fun samplesReplaceOnTheSameTsAndPruneKeepsTheBoundary() {
        db.insertSample(sample(1_000, 10))
        db.insertSample(sample(1_000, 20))
        db.insertSample(sample(1_000, 30, currency = "USD"))
        db.insertSample(sample(3_000, 40))
        // The USD row at ts 1000 did not replace CNY 20, so replacement happens by ts within one
        // currency; 10 was replaced by 20.
        assertEquals(listOf(20L, 40L), db.samplesSince("CNY", 0).map { it.totalCents })
        assertEquals(40L, db.lastSample("CNY")?.totalCents)
        assertEquals(listOf(40L), db.samplesSince("CNY", 3_000).map { it.totalCents })
        // samplesSince includes a row at exactly 3000, and pruneSamples(3000) keeps it while
        // dropping earlier rows in every currency, the USD one included.
        db.pruneSamples(3_000)
        assertEquals(listOf(40L), db.samplesSince("CNY", 0).map { it.totalCents })
        assertNull(db.lastSample("USD"))
    }

    @Test
    fun eventsComeBackInTheirOrder() {
        db.insertEvents(listOf(spend(2_000, 2), spend(1_000, 1), spend(3_000, 3, currency = "USD"), spend(4_000, 4, EventType.TOPUP)))
        // recentEvents is newest first across currencies and types. eventsSince is oldest first
        // for one currency, top-ups included, and intervalSpends keeps SPEND amounts only.
        assertEquals(listOf(4L, 3L, 2L), db.recentEvents(3).map { it.amountCents })
        assertEquals(listOf(1L, 2L, 4L), db.eventsSince("CNY", 0).map { it.amountCents })
        assertEquals(listOf(1L, 2L), db.intervalSpends("CNY", 0))
        // Every field, the note "n" included, survives the round trip.
        assertEquals(spend(1_000, 1), db.eventsSince("CNY", 0).first())
    }

    @Test
    fun lastWeekSpendIsOldestFirstAndTodayLast() {
        val now = Calendar.getInstance().apply { set(2026, 11, 16, 12, 0, 0) }.timeInMillis
        fun daysAgo(d: Int, hour: Int) = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_MONTH, -d); set(Calendar.HOUR_OF_DAY, hour) }.timeInMillis
        db.insertEvents(listOf(
            spend(daysAgo(7, 23), 700), spend(daysAgo(6, 0), 60), spend(daysAgo(6, 23), 6),
            spend(daysAgo(0, 1), 5), spend(daysAgo(0, 2), 500, EventType.TOPUP), spend(daysAgo(0, 3), 9, currency = "USD"),
        ))
        // The buckets cover seven calendar days, from six days ago through today. 60 + 6 fall in
        // the first bucket, while the 700 from seven days ago, the top-up and the USD spend are
        // excluded.
        assertEquals(listOf(66L, 0, 0, 0, 0, 0, 5), lastWeekSpend(db, "CNY", now))
    }
}
