/*
 * Fetches the account balance over HTTP with a bearer key and turns the JSON reply into
 * per-currency amounts in cents. fetchBalance reports every outcome as an ApiResult value instead
 * of throwing, and passes successful bodies to parse.
 */
package com.dorneto.data

import com.dorneto.analyze.Money
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * DeepSeek 余额接口：`GET {baseUrl}/user/balance`，`Authorization: Bearer <key>`。
 */
class DeepSeekApi(private val baseUrl: String = "https://api.deepseek.com") {

    fun fetchBalance(apiKey: String, timeoutMs: Int = 10000): ApiResult {
        // Setup failures, such as a malformed baseUrl, return NetworkError before there is any
        // connection to disconnect.
        val conn = try {
            (URL("$baseUrl/user/balance").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Authorization", "Bearer $apiKey")
                setRequestProperty("Accept", "application/json")
            }
        } catch (e: Exception) {
            return ApiResult.NetworkError(e.message ?: e.javaClass.simpleName)
        }
        return try {
            // Reading responseCode sends the request, so network failures surface here and are
            // caught below.
            val code = conn.responseCode
            if (code in 200..299) {
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // A JSONException from parse is also caught below and reported as NetworkError.
                ApiResult.Ok(parse(body))
            } else {
                // Reading the error body is best effort. A null or unreadable errorStream gives an
                // empty string, and the body is cut to 300 characters.
                val body = runCatching { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } }
                    .getOrNull().orEmpty()
                ApiResult.HttpError(code, body.take(300))
            }
        } catch (e: Exception) {
            ApiResult.NetworkError(e.message ?: e.javaClass.simpleName)
        } finally {
            conn.disconnect()
        }
    }

    /** 余额 JSON → [BalanceResponse]（以分为单位），格式错抛 [JSONException]。 */
    @Throws(JSONException::class)
    internal fun parse(text: String): BalanceResponse {
        val root = JSONObject(text)
        // If is_available is missing, it defaults to false. If balance_infos is missing, the list
        // stays empty.
        val isAvailable = root.optBoolean("is_available", false)
        val infosArr = root.optJSONArray("balance_infos")
        val infos = mutableListOf<BalanceInfo>()
        if (infosArr != null) {
            for (i in 0 until infosArr.length()) {
                // Array entries that are not objects are skipped.
                val o = infosArr.optJSONObject(i) ?: continue
                // When parseCents returns null, the amount becomes 0 cents. A missing currency
                // becomes CNY.
                infos += BalanceInfo(
                    currency = o.optString("currency", "CNY"),
                    totalCents = Money.parseCents(o.optString("total_balance")) ?: 0L,
                    grantedCents = Money.parseCents(o.optString("granted_balance")) ?: 0L,
                    toppedCents = Money.parseCents(o.optString("topped_up_balance")) ?: 0L
                )
            }
        }
        return BalanceResponse(isAvailable, infos)
    }
}
