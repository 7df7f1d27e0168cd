// Stand-in for the DSH relay that runs on the user's computer: an HTTP server on 127.0.0.1
// (a free port) with the four calls DshRelay makes. GET /ping; GET /pending?wait=S, a long
// poll that answers as soon as a request waits, or with an empty list after S seconds;
// POST /answer {id, outcome}, which removes the request and records the outcome; POST /test,
// which queues a test request the device can answer. Every call checks the x-token header.
// Requests also enter through submit(), as the computer would put them there.
package com.dorneto.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class RelayStandIn(private val token: String) : AutoCloseable {
    private class Waiting(val id: String, val toolName: String, val reason: String?, val canAnswer: Boolean, val createdAt: Long)

    private val lock = Object()
    private val waiting = mutableListOf<Waiting>()
    private var nextId = 1
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** (id, outcome) of every answer received, in order. */
    val answers = CopyOnWriteArrayList<Pair<String, String>>()

    val port: Int get() = server.address.port

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "relay-stand-in").apply { isDaemon = true } }
        server.createContext("/") { ex -> ex.use { route(it) } }
        server.start()
    }

    /** Queues a request as the computer would; returns its id. */
    fun submit(toolName: String, reason: String?, canAnswer: Boolean): String = synchronized(lock) {
        val w = Waiting("req-${nextId++}", toolName, reason, canAnswer, System.currentTimeMillis())
        waiting += w
        lock.notifyAll()
        w.id
    }

    private fun route(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("x-token") != token) return send(ex, 401, JSONObject().put("error", "bad token"))
        when (ex.requestMethod to ex.requestURI.path) {
            "GET" to "/ping" -> send(ex, 200, JSONObject().put("ok", true))
            "GET" to "/pending" -> send(ex, 200, JSONObject().put("pending", pending(waitSeconds(ex))))
            "POST" to "/answer" -> {
                val body = JSONObject(ex.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() })
                val id = body.getString("id")
                val removed = synchronized(lock) { waiting.removeAll { it.id == id } }
                if (!removed) return send(ex, 404, JSONObject().put("error", "no such request"))
                answers += id to body.getString("outcome")
                send(ex, 200, JSONObject().put("ok", true))
            }
            "POST" to "/test" -> send(ex, 200, JSONObject().put("id", submit("test", "来自设备的测试请求", true)))
            else -> send(ex, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun waitSeconds(ex: HttpExchange): Int =
        ex.requestURI.query?.split("&")?.firstOrNull { it.startsWith("wait=") }?.substringAfter("=")?.toIntOrNull() ?: 0

    private fun pending(waitSec: Int): JSONArray = synchronized(lock) {
        val deadline = System.currentTimeMillis() + waitSec * 1000L
        while (waiting.isEmpty()) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        JSONArray().also { arr ->
            for (w in waiting) arr.put(
                JSONObject().put("id", w.id).put("toolName", w.toolName).put("reason", w.reason ?: JSONObject.NULL)
                    .put("canAnswer", w.canAnswer).put("createdAt", w.createdAt)
            )
        }
    }

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }
}
