package com.dorneto

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dorneto.data.DshRelay
import com.dorneto.data.DshRequest
import com.dorneto.data.Repo
import com.dorneto.stubs.RelayStandIn
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The DSH approval jobs, run from MainActivity against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DshJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun saveRelay(token: String) {
        compose.field(5).performTextInput(token)
        compose.onNodeWithText("保存并重连").performScrollTo().performClick()
    }

    @Test
    fun relaySettingsLinkWithTheRightTokenOnlyAndSwitchOff() {
        app.launch()
        compose.onNodeWithText("设置").performClick()
        compose.onAllNodesWithText("关")[1].performScrollTo().performClick() // [0] is night screen-off
        compose.waitForText("未连接中转 · 检查地址与令牌")
        compose.field(3).performTextInput("127.0.0.1")
        compose.field(4).performTextClearance()
        compose.field(4).performTextInput(app.relay.port.toString())

        saveRelay("wrong-token")
        Thread.sleep(1_500)
        assertFalse(DshRelay.linked.value)
        assertTrue(compose.hasText("未连接中转 · 检查地址与令牌"))

        saveRelay(AppRule.RELAY_TOKEN)
        compose.waitForText("已连接中转 · 请求会以全屏显示在这台设备上")
        assertTrue(compose.hasText("令牌已设置，留空不修改"))

        compose.onNodeWithText("开").performScrollTo().performClick()
        compose.waitForText("关闭时权限确认只在 Mac 上弹出。")
        app.relay.submit("Bash", null, true)
        Thread.sleep(1_500)
        assertNull(DshRelay.pending.value)
        assertFalse(DshRelay.linked.value)
    }

    @Test
    fun waitingRequestsShowAsOverlayAndTheAnswersReachTheRelay() {
        val first = app.relay.submit("Bash", "rm -rf build", true)
        val second = app.relay.submit("Edit", null, true)
        app.launch()
        compose.onNodeWithText("设置").performClick()
        app.linkRelay()

        compose.waitForText("Bash")
        assertTrue(compose.hasText("rm -rf build") && compose.hasText("DSH 请求权限") && compose.hasText("刚刚"))
        compose.onNodeWithText("允许一次").performClick()
        compose.waitForText("Edit")
        compose.onNodeWithText("拒绝").performClick()
        compose.waitUntil(10_000) { app.relay.answers.size == 2 && !compose.hasText("DSH 请求权限") }
        assertEquals(listOf(first to "allowed-once", second to "rejected"), app.relay.answers.toList())
        assertTrue(compose.hasText("DeepSeek API Key")) // the settings screen is still under it

        app.relay.submit("Read", "asked on the Mac", false)
        compose.waitForText("请在电脑上确认")
        assertFalse(compose.hasText("允许一次") || compose.hasText("拒绝"))
    }

    @Test
    fun sendTestQueuesATestRequestThatShowsAsOverlay() {
        app.launch()
        app.linkRelay()
        compose.onNodeWithText("设置").performClick()
        compose.waitForText("已连接中转 · 请求会以全屏显示在这台设备上")
        compose.onNodeWithText("发测试").performScrollTo().performClick()
        compose.waitForText("DSH 请求权限")
        compose.onNodeWithText("允许一次").performClick()
        compose.waitUntil(10_000) { app.relay.answers.size == 1 }
        assertEquals("allowed-once", app.relay.answers[0].second)
    }

    @Test
    fun pendingEntryDefaultsAndTokenHeader() {
        val tokens = java.util.concurrent.CopyOnWriteArrayList<String?>()
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(RelayStandIn.serverTls)
        server.createContext("/") { ex ->
            tokens += ex.requestHeaders.getFirst("x-token")
            val body = if (ex.requestURI.path == "/pending") """{"pending":[{"id":"x","toolName":"  ","reason":null}]}""" else "{}"
            ex.sendResponseHeaders(200, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            Repo.settings().apply { relayEnabled = true; relayHost = "127.0.0.1"; relayPort = server.address.port }
            Repo.secureStore().saveRelayToken("t0ken")
            DshRelay.restart()
            compose.waitUntil(10_000) { DshRelay.pending.value != null }
            assertEquals(DshRequest("x", "tool", null, 0L, true), DshRelay.pending.value)
            assertEquals(setOf("t0ken"), tokens.toSet())
        } finally {
            server.stop(0)
        }
    }
}
