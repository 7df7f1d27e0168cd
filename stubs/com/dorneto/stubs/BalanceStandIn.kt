// Stand-in for DeepSeek's balance service, which can't be reached from here: an HTTP server on
// 127.0.0.1 (a free port, or the one given) answering GET /user/balance for the accounts its caller sets.
// The Bearer key is checked (missing or unknown: 401), a key asking more often than
// perMinuteLimit in a minute gets 429, and every answer is computed from the accounts:
// total = granted + topped, is_available only while the total is above zero.
// Repo is pointed at it with -Dtokenflow.api.base=<baseUrl>.
package com.dorneto.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class BalanceStandIn(port: Int = 0) : AutoCloseable {
    private class Account(val currency: String, val grantedCents: Long, val toppedCents: Long)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val calls = ConcurrentHashMap<String, MutableList<Long>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Requests a key may make in any 60 s before it is throttled. */
    @Volatile var perMinuteLimit = Int.MAX_VALUE

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/user/balance") { ex -> ex.use { answer(it) } }
        server.start()
    }

    /** Creates or replaces the account behind [key]; amounts in cents. */
    fun setAccount(key: String, currency: String, grantedCents: Long, toppedCents: Long) {
        accounts[key] = Account(currency, grantedCents, toppedCents)
    }

    private fun answer(ex: HttpExchange) {
        if (ex.requestMethod != "GET") return send(ex, 405, error("method not allowed"))
        val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val account = key?.let { accounts[it] } ?: return send(ex, 401, error("Authentication Fails"))
        val now = System.currentTimeMillis()
        val recent = calls.getOrPut(key) { mutableListOf() }
        val throttled = synchronized(recent) {
            recent.removeAll { it <= now - 60_000 }
            recent.add(now)
            recent.size > perMinuteLimit
        }
        if (throttled) return send(ex, 429, error("Rate Limit Reached"))
        val total = account.grantedCents + account.toppedCents
        val info = JSONObject()
            .put("currency", account.currency)
            .put("total_balance", amount(total))
            .put("granted_balance", amount(account.grantedCents))
            .put("topped_up_balance", amount(account.toppedCents))
        send(ex, 200, JSONObject().put("is_available", total > 0).put("balance_infos", JSONArray().put(info)))
    }

    private fun amount(cents: Long) = BigDecimal.valueOf(cents, 2).toPlainString()

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    override fun close() = server.stop(0)
}

/** Answers [ex] with [body] as JSON; shared by the stand-ins. */
internal fun send(ex: HttpExchange, code: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}
