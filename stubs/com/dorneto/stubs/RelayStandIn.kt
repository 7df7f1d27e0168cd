// Stand-in for the DSH relay that runs on the user's computer: an HTTPS server on 127.0.0.1
// (a free port, a self-signed certificate for 127.0.0.1 that the JDK's keytool makes once; a
// client trusts it through clientTls) with the four calls DshRelay makes. GET /ping;
// GET /pending?wait=S, a long poll that answers as soon as a request waits, or with an empty list
// after S seconds; POST /answer {id, outcome}, which removes the request and records the outcome;
// POST /test, which queues a test request the device can answer. Every call checks the x-token
// header.
// Requests also enter through submit(), as the computer would put them there.
package com.dorneto.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class RelayStandIn(private val token: String) : AutoCloseable {
    companion object {
        private val password = "stand-in".toCharArray()
        private val keyStore: KeyStore by lazy {
            val file = File.createTempFile("relay-stand-in", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "relay", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(password),
            ).redirectErrorStream(true).start().waitFor()
            check(made == 0) { "keytool failed" }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        }
        /** The stand-in's own side of TLS, for a test's own relay. */
        val serverTls: SSLContext by lazy {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }

        /** TLS that trusts the stand-in's certificate, as a device that has it installed. */
        val clientTls: SSLContext by lazy {
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
            SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        }
    }

    private class Waiting(val id: String, val toolName: String, val reason: String?, val canAnswer: Boolean, val createdAt: Long)

    private val lock = Object()
    private val waiting = mutableListOf<Waiting>()
    private var nextId = 1
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** (id, outcome) of every answer received, in order. */
    val answers = CopyOnWriteArrayList<Pair<String, String>>()

    val port: Int get() = server.address.port

    init {
        server.httpsConfigurator = HttpsConfigurator(serverTls)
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
