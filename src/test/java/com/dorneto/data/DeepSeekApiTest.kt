/*
 * Checks that DeepSeekApi.parse reads balance JSON into cents. Also checks that fetchBalance turns
 * a local balance server's answers, and its absence, into Ok, HttpError and NetworkError.
 */
package com.dorneto.data

import com.dorneto.stubs.BalanceStandIn
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeepSeekApiTest {
    @Test
    fun parseReadsCentsSkipsNonObjectsAndPrefersCny() {
        val r = DeepSeekApi().parse(
            """{"is_available":true,"balance_infos":[1,
               {"currency":"USD","total_balance":"1.50","granted_balance":"0.5","topped_up_balance":"1"},
               {"total_balance":"x"}]}"""
        )
        assertTrue(r.available)
        // The leading 1 is skipped, and the object with no currency becomes CNY with its
        // unreadable "x" read as 0 cents.
        assertEquals(listOf(BalanceInfo("USD", 150, 50, 100), BalanceInfo("CNY", 0, 0, 0)), r.infos)
        // primary picks CNY although USD comes first, and "{}" gives an unavailable response with
        // no infos and no primary.
        assertEquals("CNY", r.primary()?.currency)
        assertEquals(BalanceResponse(false, emptyList()), DeepSeekApi().parse("{}"))
        assertEquals(null, DeepSeekApi().parse("{}").primary())
    }

    @Test(expected = JSONException::class)
    fun parseRejectsMalformedJson() {
        DeepSeekApi().parse("not json")
    }

    @Test
    fun fetchGivesBodyHttpErrorOrNetworkError() {
        val server = BalanceStandIn()
        server.setAccount("sk-ok", "CNY", 0, 2_500)
        val api = DeepSeekApi(server.baseUrl)
        assertEquals(ApiResult.Ok(BalanceResponse(true, listOf(BalanceInfo("CNY", 2_500, 0, 2_500)))), api.fetchBalance("sk-ok"))
        val denied = api.fetchBalance("sk-other")
        assertTrue(denied is ApiResult.HttpError && denied.code == 401 && denied.detail.contains("Authentication"))
        server.close()
        // With the server closed the call fails at the network level, and timeoutMs caps how long
        // it may wait.
        assertTrue(api.fetchBalance("sk-ok", timeoutMs = 2_000) is ApiResult.NetworkError)
    }
}
