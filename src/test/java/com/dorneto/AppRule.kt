package com.dorneto

import androidx.test.core.app.ActivityScenario
import com.dorneto.data.DshRelay
import com.dorneto.data.Repo
import com.dorneto.stubs.AndroidKeyStoreStandIn
import com.dorneto.stubs.BalanceStandIn
import com.dorneto.stubs.RelayStandIn
import org.junit.rules.ExternalResource

/**
 * Registers the Keystore stand-in, starts the balance and relay stand-ins once (Repo keeps its
 * DeepSeekApi for the whole run, so the property is set before Repo is first used) and gives
 * every test a clean app: no key, default settings, empty database, relay stopped.
 */
class AppRule : ExternalResource() {
    companion object {
        val balance: BalanceStandIn by lazy { BalanceStandIn().also { System.setProperty("tokenflow.api.base", it.baseUrl) } }
        val relay: RelayStandIn by lazy { RelayStandIn(RELAY_TOKEN) }
        const val RELAY_TOKEN = "relay-secret"
    }

    override fun before() {
        AndroidKeyStoreStandIn.install()
        balance.perMinuteLimit = Int.MAX_VALUE
        if (Repo.isReady()) {
            for (name in listOf("settings", "secure")) Repo.appContext().getSharedPreferences(name, 0).edit().clear().commit()
            Repo.resetAll()
            DshRelay.restart()
        }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
}
