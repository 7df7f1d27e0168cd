/*
 * Stores balance snapshots, ledger events, per-day totals and key-value counters in one SQLite
 * database opened through SQLiteOpenHelper. Writers turn model objects into ContentValues, and
 * readers map cursor rows back through the private toSample and toEvent helpers, so both sides
 * must agree on column names and on enums stored by their names. Range reads keep rows at or after
 * a timestamp and return the oldest first, while the "recent" reads return the newest first. Batch
 * inserts and clearAll run inside a transaction, so an exception rolls back the whole batch.
 */
package com.dorneto.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.dorneto.analyze.BalanceSnapshot
import com.dorneto.analyze.Confidence
import com.dorneto.analyze.EventType
import com.dorneto.analyze.LedgerEvent

/**
 * SQLite 存储。两张原始表：
 *  - sample：余额快照
 *  - event ：账本事件
 * 一张汇总：day（按日预聚合）。
 * 另有 stat：键值统计。
 */
class Db(context: Context) : SQLiteOpenHelper(context, "tokenflow.db", null, 1) {

    /**
     * Runs only when the database file is first created, so any change to these tables also needs
     * a higher version number than 1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE sample(
              ts INTEGER NOT NULL,
              mono INTEGER NOT NULL,
              currency TEXT NOT NULL,
              total INTEGER NOT NULL,
              granted INTEGER NOT NULL,
              topped INTEGER NOT NULL,
              available INTEGER NOT NULL,
              PRIMARY KEY(ts, currency)
            )""".trimIndent())
        db.execSQL("""
            CREATE TABLE event(
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              ts INTEGER NOT NULL,
              currency TEXT NOT NULL,
              type TEXT NOT NULL,
              amount INTEGER NOT NULL,
              confidence TEXT NOT NULL,
              note TEXT
            )""".trimIndent())
        // Serves the ts range filters and the ts ordering used by eventsSince and recentEvents.
        db.execSQL("CREATE INDEX idx_event_ts ON event(ts)")
        db.execSQL("""
            CREATE TABLE day(
              date TEXT NOT NULL,
              currency TEXT NOT NULL,
              spend INTEGER NOT NULL DEFAULT 0,
              topup INTEGER NOT NULL DEFAULT 0,
              grant_sum INTEGER NOT NULL DEFAULT 0,
              expiry INTEGER NOT NULL DEFAULT 0,
              covered_ms INTEGER NOT NULL DEFAULT 0,
              PRIMARY KEY(date, currency)
            )""".trimIndent())
        db.execSQL("CREATE TABLE stat(k TEXT PRIMARY KEY, v INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { /* v1 */ }

    // ---------- samples ----------
    fun insertSample(s: BalanceSnapshot) {
        val cv = ContentValues().apply {
            put("ts", s.ts); put("mono", s.mono); put("currency", s.currency)
            put("total", s.totalCents); put("granted", s.grantedCents)
            put("topped", s.toppedCents); put("available", if (s.available) 1 else 0)
        }
        // The key is (ts, currency), so a second snapshot with the same timestamp and currency
        // replaces the first instead of adding a row.
        writableDatabase.insertWithOnConflict("sample", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun lastSample(currency: String): BalanceSnapshot? {
        // Sorts by ts, newest first, and keeps one row; a currency with no samples gives null.
        readableDatabase.query("sample", null, "currency=?", arrayOf(currency),
            null, null, "ts DESC", "1").use { c ->
            if (c.moveToFirst()) return c.toSample()
        }
        return null
    }

    fun samplesSince(currency: String, sinceTs: Long): List<BalanceSnapshot> {
        val out = mutableListOf<BalanceSnapshot>()
        // The bound is passed as text, and SQLite converts it to a number for comparison because
        // ts has INTEGER affinity; the bound is inclusive.
        readableDatabase.query("sample", null, "currency=? AND ts>=?",
            arrayOf(currency, sinceTs.toString()), null, null, "ts ASC").use { c ->
            while (c.moveToNext()) out.add(c.toSample())
        }
        return out
    }

    fun pruneSamples(olderThanTs: Long) {
        // Removes rows strictly older than the cutoff in every currency.
        writableDatabase.delete("sample", "ts<?", arrayOf(olderThanTs.toString()))
    }

    /**
     * available was stored as 1 or 0, so any other stored value reads back as false.
     */
    private fun Cursor.toSample() = BalanceSnapshot(
        ts = getLong(getColumnIndexOrThrow("ts")),
        mono = getLong(getColumnIndexOrThrow("mono")),
        currency = getString(getColumnIndexOrThrow("currency")),
        totalCents = getLong(getColumnIndexOrThrow("total")),
        grantedCents = getLong(getColumnIndexOrThrow("granted")),
        toppedCents = getLong(getColumnIndexOrThrow("topped")),
        available = getInt(getColumnIndexOrThrow("available")) == 1
    )

    // ---------- events ----------
    fun insertEvents(events: List<LedgerEvent>) {
        // An empty list returns before a transaction is opened.
        if (events.isEmpty()) return
        val db = writableDatabase
        // One transaction for the whole list, so if an exception is thrown before
        // setTransactionSuccessful, endTransaction discards every row of the batch.
        db.beginTransaction()
        try {
            for (e in events) {
                val cv = ContentValues().apply {
                    // Enums are stored by name, which toEvent later parses with valueOf.
                    put("ts", e.ts); put("currency", e.currency); put("type", e.type.name)
                    put("amount", e.amountCents); put("confidence", e.confidence.name); put("note", e.note)
                }
                // id comes from AUTOINCREMENT and is not read back into LedgerEvent.
                db.insert("event", null, cv)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun eventsSince(currency: String, sinceTs: Long): List<LedgerEvent> {
        val out = mutableListOf<LedgerEvent>()
        readableDatabase.query("event", null, "currency=? AND ts>=?",
            arrayOf(currency, sinceTs.toString()), null, null, "ts ASC").use { c ->
            while (c.moveToNext()) out.add(c.toEvent())
        }
        return out
    }

    fun recentEvents(limit: Int): List<LedgerEvent> {
        val out = mutableListOf<LedgerEvent>()
        // Spans all currencies; limit counts rows, newest first.
        readableDatabase.query("event", null, null, null, null, null, "ts DESC", limit.toString()).use { c ->
            while (c.moveToNext()) out.add(c.toEvent())
        }
        return out
    }

    /**
     * Filters in memory after loading every event since sinceTs, and keeps the ascending ts order.
     */
    fun intervalSpends(currency: String, sinceTs: Long): List<Long> =
        eventsSince(currency, sinceTs).filter { it.type == EventType.SPEND }.map { it.amountCents }

    private fun Cursor.toEvent() = LedgerEvent(
        ts = getLong(getColumnIndexOrThrow("ts")),
        currency = getString(getColumnIndexOrThrow("currency")),
        type = EventType.valueOf(getString(getColumnIndexOrThrow("type"))),
        amountCents = getLong(getColumnIndexOrThrow("amount")),
        confidence = Confidence.valueOf(getString(getColumnIndexOrThrow("confidence"))),
        note = getString(getColumnIndexOrThrow("note")) ?: ""
    )

    // ---------- day ----------
    fun recentDays(limit: Int): List<DayRow> {
        val out = mutableListOf<DayRow>()
        // Columns are read by position 0 to 6, which works only while the day table keeps the
        // column order from onCreate. date is TEXT, so the order is by string. limit counts rows,
        // so two currencies on one date use two of them.
        readableDatabase.query("day", null, null, null, null, null, "date DESC", limit.toString()).use { c ->
            while (c.moveToNext()) out.add(
                DayRow(
                    date = c.getString(0), currency = c.getString(1),
                    spend = c.getLong(2), topup = c.getLong(3), grant = c.getLong(4),
                    expiry = c.getLong(5), coveredMs = c.getLong(6)
                )
            )
        }
        return out
    }

    data class DayRow(
        val date: String, val currency: String,
        val spend: Long, val topup: Long, val grant: Long, val expiry: Long, val coveredMs: Long
    )

    // ---------- stat ----------
    fun getStat(key: String): Long? {
        /**
         * A missing key gives null rather than zero.
         */
        readableDatabase.query("stat", arrayOf("v"), "k=?", arrayOf(key), null, null, null).use { c ->
            return if (c.moveToFirst()) c.getLong(0) else null
        }
    }

    fun setStat(key: String, value: Long) {
        val cv = ContentValues().apply { put("k", key); put("v", value) }
        // Overwrites any earlier value for the same key.
        writableDatabase.insertWithOnConflict("stat", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun clearAll() {
        val db = writableDatabase
        db.beginTransaction()
        // All four tables are emptied together or, if an exception is thrown, not at all. Deleting
        // rows does not reset the AUTOINCREMENT counter for event ids.
        try {
            db.delete("sample", null, null); db.delete("event", null, null)
            db.delete("day", null, null); db.delete("stat", null, null)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
}
