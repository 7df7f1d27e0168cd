/*
 * Keeps one background long-poll loop against an HTTPS relay and publishes its results through two
 * StateFlows: the first pending request (or null) and whether the relay answered. restart() tears
 * down any earlier loop, resets both flows, reads host, port and token from Repo, then launches
 * the loop; settings are read only there, so changes take effect on the next restart. answer() and
 * sendTest() send one-off POSTs on their own scopes. All traffic goes through request(), which
 * returns the body on 2xx and throws otherwise.
 */
package com.dorneto.data

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

/**
 * Pulls pending requests from the configured relay and pushes answers back.
 *
 * The relay exposes:
 *   GET  /pending[?wait=S]  -> { pending: [{id, toolName, createdAt, canAnswer, reason}] }
 *   POST /answer  {id,outcome}
 *   GET  /ping
 *   POST /test
 *
 * We run a tiny long-poll loop over HttpURLConnection (HTTPS)
 * that surfaces at most one pending request.
 */
object DshRelay {
    private const val LONG_POLL_SEC = 20
    private const val CONNECT_TIMEOUT_MS = 5_000
    /**
     * 30,000 ms, ten seconds beyond the 20 s wait asked of the server, so a poll held open for the
     * full wait ends before the client read times out.
     */
    private const val READ_TIMEOUT_MS = (LONG_POLL_SEC + 10) * 1000
    private const val POLL_GAP_MS = 2_000L

    private val _pending = MutableStateFlow<DshRequest?>(null)
    val pending: StateFlow<DshRequest?> = _pending.asStateFlow()

    private val _linked = MutableStateFlow(false)
    val linked: StateFlow<Boolean> = _linked.asStateFlow()

    private var scope: CoroutineScope? = null
    private var job: Job? = null

    /** (Re)start the poller from the current settings. */
    @Synchronized
    fun restart() {
        // Cancelling first, inside @Synchronized, means at most one poll loop exists even when
        // restarts race.
        job?.cancel()
        scope?.cancel()
        job = null
        scope = null
        _pending.value = null
        _linked.value = false
        // On this or the next early return both flows stay reset and nothing polls.
        if (!Repo.isReady()) return
        val settings = Repo.settings()
        if (!settings.relayEnabled || settings.relayHost.isBlank()) {
            return // disabled — stop polling, do not hold a request open
        }
        val token = Repo.secureStore().loadRelayToken().orEmpty()
        val base = "https://${settings.relayHost}:${settings.relayPort}"
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        job = s.launch {
            // A failed ping does not stop the loop; linked simply stays false until a poll parses
            // successfully.
            val pingOk = runCatching { request("GET", "$base/ping", token, null) }.isSuccess
            if (pingOk && isActive) _linked.value = true
            while (isActive) {
                try {
                    val body = request("GET", "$base/pending?wait=$LONG_POLL_SEC", token, null)
                    ensureActive() // restarted while the long poll blocked: leave the new state alone
                    val root = JSONObject(body)
                    _linked.value = true
                    val arr = root.optJSONArray("pending")
                    // Only index 0 is used; a missing or empty array yields null, which clears any
                    // shown request.
                    val first = arr?.optJSONObject(0)
                    _pending.value = first?.let {
                        // A missing "id" throws JSONException and takes the catch path. A blank
                        // toolName becomes "tool", a JSON null or blank reason becomes null, and
                        // createdAt and canAnswer default to 0 and true.
                        DshRequest(
                            id = it.getString("id"),
                            toolName = it.optString("toolName").ifBlank { "tool" },
                            reason = if (it.isNull("reason")) null else it.optString("reason").ifBlank { null },
                            createdAt = it.optLong("createdAt", 0L),
                            canAnswer = it.optBoolean("canAnswer", true),
                        )
                    }
                    delay(POLL_GAP_MS)
                } catch (e: Exception) {
                    // Rethrowing lets cancellation from restart() end the loop instead of counting
                    // as a network failure.
                    if (e is CancellationException) throw e
                    _linked.value = false
                    _pending.value = null
                    // Failures back off for 3 s, against the 2 s gap after a success.
                    delay(3_000)
                }
            }
        }
    }

    /** Answer a pending request. Fire-and-forget; clears the pending request locally. */
    fun answer(id: String, outcome: String) {
        // Cleared before any check, so the local request vanishes even when nothing is sent; a
        // later poll can bring it back if the relay still lists it.
        _pending.value = null
        if (!Repo.isReady()) return
        val settings = Repo.settings()
        // Unlike restart(), relayEnabled is not checked here.
        if (settings.relayHost.isBlank()) return
        val token = Repo.secureStore().loadRelayToken().orEmpty()
        val base = "https://${settings.relayHost}:${settings.relayPort}"
        val payload = JSONObject().put("id", id).put("outcome", outcome).toString()
        // This scope is never stored, so restart() does not cancel an answer in flight.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        s.launch {
            runCatching { request("POST", "$base/answer", token, payload) }
        }
    }

    /** POST /test on the relay. Fire-and-forget; failures are ignored. */
    fun sendTest() {
        if (!Repo.isReady()) return
        val settings = Repo.settings()
        if (settings.relayHost.isBlank()) return
        val token = Repo.secureStore().loadRelayToken().orEmpty()
        val base = "https://${settings.relayHost}:${settings.relayPort}"
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        s.launch {
            runCatching { request("POST", "$base/test", token, null) }
        }
    }

    private fun request(method: String, url: String, token: String, body: String?): String {
        val conn = (URL(url).openConnection() as HttpURLConnection)
        conn.requestMethod = method
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        if (token.isNotBlank()) conn.setRequestProperty("x-token", token)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("content-type", "application/json")
        }
        try {
            if (body != null) conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null, hence the fallback to an empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // The status is checked only after the body is read; a 404, for example, throws "HTTP
            // 404".
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            return text
        } finally {
            // Runs on success and on exceptions alike, so each call releases its connection.
            conn.disconnect()
        }
    }
}
