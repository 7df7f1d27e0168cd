package com.dorneto

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.dorneto.data.DshRelay
import com.dorneto.data.Repo
import com.dorneto.stubs.AndroidKeyStoreStandIn
import com.dorneto.stubs.BalanceStandIn
import com.dorneto.stubs.RelayStandIn
import javax.net.ssl.HttpsURLConnection
import org.junit.rules.ExternalResource

/**
 * Registers the Keystore stand-in, trusts the relay stand-in's certificate, starts the balance
 * stand-in once (Repo keeps its DeepSeekApi for the whole run, so the property is set before Repo
 * is first used) and a relay stand-in for each test that asks, and gives every test a clean app:
 * no key, default settings, empty database, relay stopped.
 */
class AppRule : ExternalResource() {
    companion object {
        private var balanceServer: BalanceStandIn? = null
        /** Replaced (on the same port) by a test that stops it. */
        var balance: BalanceStandIn
            get() = balanceServer ?: BalanceStandIn().also {
                balanceServer = it
                System.setProperty("tokenflow.api.base", it.baseUrl)
            }
            set(value) { balanceServer = value }
        const val RELAY_TOKEN = "relay-secret"
    }

    override fun before() {
        AndroidKeyStoreStandIn.install()
        HttpsURLConnection.setDefaultSSLSocketFactory(RelayStandIn.clientTls.socketFactory)
        balance.perMinuteLimit = Int.MAX_VALUE
        // Repo is an object and outlives each test's Application: unbind it so that init binds
        // a fresh database, settings and store of this test's Application (and stops the relay).
        Repo::class.java.getDeclaredField("ctx").apply { isAccessible = true }.set(null, null)
        Repo.init(ApplicationProvider.getApplicationContext())
        Repo.resetAll()
    }

    private var relayServer: RelayStandIn? = null
    /** A relay stand-in of this test's own, stopped after it. */
    val relay: RelayStandIn get() = relayServer ?: RelayStandIn(RELAY_TOKEN).also { relayServer = it }

    override fun after() { relayServer?.close() }

    /** Points the settings at this test's relay and restarts polling, as 保存并重连 does. */
    fun linkRelay() {
        Repo.settings().apply { relayEnabled = true; relayHost = "127.0.0.1"; relayPort = relay.port }
        Repo.secureStore().saveRelayToken(RELAY_TOKEN)
        DshRelay.restart()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.hasText(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** The settings screen's text fields in order: key, target, threshold, relay host, port, token. */
fun ComposeTestRule.field(index: Int) = onAllNodes(hasSetTextAction())[index]

/** Opens Settings from home, types the key and saves it, then goes back home. */
fun ComposeTestRule.saveKeyInSettings(key: String) {
    onNodeWithText("设置").performClick()
    field(0).performTextInput(key)
    onNodeWithText("保存").performClick()
    Espresso.pressBack()
}
