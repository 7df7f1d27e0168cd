/*
 * Keeps one process-wide instance that polls an account balance, stores each reading and the
 * ledger events derived from it, and publishes a summary as a StateFlow of UiState. A refresh runs
 * under a mutex. It checks for a key and fetches the balance. On success it ingests the snapshot,
 * classifying the change against the previous sample, and then recompute rebuilds the state from
 * the last two days of data. On failure only the status and error text change, and recompute
 * reuses the stored balance. init must run first, because refresh, recompute, loadDemo and
 * resetAll all use the lateinit database.
 */
package com.dorneto.data

import android.content.Context
import android.os.SystemClock
import com.dorneto.analyze.BalanceSnapshot
import com.dorneto.analyze.Confidence
import com.dorneto.analyze.EventType
import com.dorneto.analyze.LedgerEvent
import com.dorneto.analyze.SpendAnalyzer
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Singleton facade: wires Db + SecureStore + Settings, runs the sampling pipeline,
 * and exposes a StateFlow<UiState> that the UI observes.
 */
object Repo {
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private const val MS_DAY = 86_400_000L

    private lateinit var ctx: Context
    private lateinit var db: Db
    private lateinit var store: SecureStore
    private lateinit var settings: Settings
    /**
     * Becomes true only at the end of init, so callers can check for readiness before using the
     * lateinit accessors below.
     */
    private var ready = false
    fun isReady(): Boolean = ready

    fun secureStore(): SecureStore = store
    fun settings(): Settings = settings
    fun database(): Db = db
    fun appContext(): Context = ctx

    /** -Dtokenflow.api.base points the balance calls elsewhere (a stand-in); unset, the real service. */
    private val api = System.getProperty("tokenflow.api.base")?.let { DeepSeekApi(it) } ?: DeepSeekApi()
    /**
     * Serializes refresh passes. Mutex is not reentrant, so refresh must not be called from inside
     * its own locked block.
     */
    private val mutex = Mutex()

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Because the scope uses SupervisorJob, one failed pass does not cancel the scope, and later
     * refreshAsync launches still run.
     */
    private val bg = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context) {
        // Repeated calls are no-ops. Storing the application context keeps this singleton from
        // holding an Activity alive.
        if (this::ctx.isInitialized) return
        ctx = context.applicationContext
        db = Db(ctx)
        store = SecureStore(ctx)
        settings = Settings(ctx)
        ready = true
        DshRelay.restart()
    }

    /**
     * Returns false before init instead of throwing on the uninitialized store.
     */
    fun hasKey(): Boolean = this::store.isInitialized && store.hasApiKey()

    /** Fire one sampling pass. Never handles multiple requests concurrently. */
    fun refreshAsync() { bg.launch { runCatching { refresh() } } }

    suspend fun refresh(): Boolean {
        // withLock is inline, so each return inside it exits refresh directly and still releases
        // the lock.
        return mutex.withLock {
            if (!hasKey()) {
                _state.value = _state.value.copy(status = Status.NO_KEY)
                return false
            }
            _state.value = _state.value.copy(status = if (_state.value.hasData) Status.STALE else Status.CONNECTING)
            // The key can still load as null after hasKey() passed, and that case is also reported
            // as NO_KEY.
            val key = store.loadApiKey() ?: run {
                _state.value = _state.value.copy(status = Status.NO_KEY); return false
            }
            val now = System.currentTimeMillis()
            return when (val r = api.fetchBalance(key)) {
                is ApiResult.Ok -> {
                    val body = r.body
                    val info = body.primary()
                    if (info == null) {
                        _state.value = _state.value.copy(
                            status = if (_state.value.hasData) Status.STALE else Status.CONNECTING,
                            lastError = "返回体没有 balance_infos")
                        false
                    } else {
                        val snap = BalanceSnapshot(
                            ts = now,
                            mono = SystemClock.elapsedRealtime(),
                            currency = info.currency,
                            totalCents = info.totalCents,
                            grantedCents = info.grantedCents,
                            toppedCents = info.toppedCents,
                            available = body.available,
                        )
                        // Clearing lastError here matters: recompute only reports CONNECTED when
                        // lastError is null.
                        _state.value = _state.value.copy(lastError = null)
                        ingest(snap)
                        recompute(now, body.available)
                        true
                    }
                }
                is ApiResult.HttpError -> {
                    // For example, a 429 with isAvailable true stays RATE_LIMITED after recompute,
                    // because lastError is now set. It becomes INSUFFICIENT only if availability
                    // is false.
                    val st = when (r.code) {
                        401, 403 -> Status.INVALID_KEY
                        429 -> Status.RATE_LIMITED
                        else -> Status.STALE
                    }
                    _state.value = _state.value.copy(status = st, lastError = "HTTP ${r.code}")
                    // Keep last known balance visible; just mark the status.
                    recompute(now, _state.value.isAvailable)
                    false
                }
                is ApiResult.NetworkError -> {
                    _state.value = _state.value.copy(status = Status.STALE, lastError = r.detail)
                    recompute(now, _state.value.isAvailable)   // keeps last balance
                    false
                }
            }
        }
    }

    private fun ingest(cur: BalanceSnapshot) {
        // Read before insertSample below, so prev is the reading just before cur, not cur itself.
        val prev = db.lastSample(cur.currency)
        // Build analysis context ONLY from snapshots strictly before `cur`, so `cur`
        // never becomes its own baseline (which would cancel the spend).
        val dayAgo = cur.ts - MS_DAY
        // The window reaches one hour past a day back, so coverage and rates have a sample at or
        // before the day boundary.
        val recent = db.samplesSince(cur.currency, cur.ts - MS_DAY - 3_600_000)
        val recentEvents = db.eventsSince(cur.currency, cur.ts - MS_DAY - 3_600_000)
        val covered = SpendAnalyzer.coveredHours(recent)
        val stats = SpendAnalyzer.windowStats(recent, recentEvents, cur.ts, MS_DAY)
        val p99 = SpendAnalyzer.p99IntervalSpend(recent, db.intervalSpends(cur.currency, dayAgo))
        val ctxAnalyzer = SpendAnalyzer.Context(
            coveredHours = covered,
            p99IntervalSpendCents = p99,
            rateHourCents = stats.ratePerDayCents() / 24.0,
        )
        db.insertSample(cur)
        // A sample with the same timestamp as the previous one is stored but produces no events.
        if (prev != null && prev.ts != cur.ts) {
            val events = SpendAnalyzer.classify(prev, cur, ctxAnalyzer)
            if (events.isNotEmpty()) db.insertEvents(events)
        }
        // Keeps 30 days of samples; older ones are deleted on each ingest.
        db.pruneSamples(cur.ts - MS_DAY * 30)
    }

    fun recompute(now: Long, available: Boolean) {
        // CNY history takes priority over USD. With neither, the state keeps its status if a key
        // exists and otherwise switches to NO_KEY.
        val last = db.lastSample("CNY") ?: db.lastSample("USD") ?: run {
            _state.value = _state.value.copy(status = if (hasKey()) _state.value.status else Status.NO_KEY)
            return
        }
        val cur = last.currency
        val from = now - MS_DAY * 2
        val samples = db.samplesSince(cur, from)
        val events = db.eventsSince(cur, from)
        // Calendar.getInstance uses the device's default time zone, so "today" means the local
        // day.
        val midnight = localMidnight(now)
        // Only SPEND events since local midnight count, so top-ups do not reduce today's usage.
        val usedToday = events.filter { it.ts >= midnight && it.type == EventType.SPEND }.sumOf { it.amountCents }
        val stats = SpendAnalyzer.windowStats(samples, events, now, MS_DAY)
        val covered = SpendAnalyzer.coveredHours(samples)
        val rate = stats.ratePerDayCents()
        _state.value = _state.value.copy(
            status = when {
                !available -> Status.INSUFFICIENT
                _state.value.lastError != null -> _state.value.status
                else -> Status.CONNECTED
            },
            currency = cur,
            remainingCents = last.totalCents,
            grantedCents = last.grantedCents,
            toppedCents = last.toppedCents,
            todaySpendCents = usedToday,
            ratePerDayCents = rate,
            coveredHours = covered,
            daysLeft = if (covered >= 6.0) SpendAnalyzer.daysLeft(last.totalCents, rate) else null,
            trend = SpendAnalyzer.trend(samples, events, now),
            lastOkAt = max(last.ts, _state.value.lastOkAt),
            spark = sparkline(samples, now),
            isAvailable = available,
            hasData = true,
        )
    }

    private fun sparkline(samples: List<BalanceSnapshot>, now: Long): List<Float> {
        val from = now - MS_DAY
        val pts = samples.filter { it.ts >= from }
        // Needs at least two points from the last day that span at least one hour; otherwise no
        // line is drawn.
        if (pts.size < 2 || pts.last().ts - pts.first().ts < 3_600_000) return emptyList()
        val maxV = pts.maxOf { it.totalCents }.toFloat()
        val minV = pts.minOf { it.totalCents }.toFloat()
        val span = maxV - minV
        // A flat balance (span under one cent) draws a level line at mid-height, with at most 60
        // points.
        if (span < 1f) return pts.take(60).map { 0.5f }
        // resample to ~60 points
        val norm = pts.map { ((it.totalCents - minV) / span).toFloat() }
        if (norm.size <= 60) return norm
        // Picks evenly spaced indices. With 144 points, step is 2.4, so i = 59 picks index 141;
        // the clamp guards the last index.
        val step = norm.size / 60.0
        return (0 until 60).map { i -> norm[(i * step).toInt().coerceAtMost(norm.size - 1)] }
    }

    private fun localMidnight(now: Long): Long {
        val cal = java.util.Calendar.getInstance()
        cal.timeInMillis = now
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /** Generate a fake account's history ending now. */
    fun loadDemo() {
        val now = System.currentTimeMillis()
        // Deletes all stored history, real data included, before writing the demo data.
        db.clearAll()
        var granted = 2_000L                          // voucher portion
        var topped = 8_000L                           // paid portion
        val step = 10 * 60_000L                        // a call every 10 min
        // Starts two days back in 10-minute steps, which gives 289 samples including the one at
        // now.
        var t = now - 2 * MS_DAY
        var i = 0
        while (t <= now) {
            // gentle usage: 2-12 cents per interval
            val spend = (2 + (i % 6) * 2).toLong()
            if (granted >= spend) { granted -= spend
                db.insertEvents(listOf(LedgerEvent(t, "CNY", EventType.SPEND, spend, Confidence.CONFIDENT, "granted"))) }
            else if (topped >= spend) { topped -= spend
                db.insertEvents(listOf(LedgerEvent(t, "CNY", EventType.SPEND, spend, Confidence.CONFIDENT, "topped"))) }
            // a top-up partway through
            if (i == 108) { topped += 5_000
                db.insertEvents(listOf(LedgerEvent(t, "CNY", EventType.TOPUP, 5_000, Confidence.CONFIDENT, "demo"))) }
            // mono is back-dated by the sample's age so it stays consistent with ts.
            db.insertSample(BalanceSnapshot(t, SystemClock.elapsedRealtime() - (now - t), "CNY", granted + topped, granted, topped, true))
            t += step; i++
        }
        recompute(now, true)
        // Set after recompute so the demo always shows as connected and freshly synced.
        _state.value = _state.value.copy(status = Status.CONNECTED, lastOkAt = now)
    }

    fun resetAll() {
        // Clears only the database and the published state; the stored key and settings are left
        // as they are.
        db.clearAll(); _state.value = UiState()
    }
}
