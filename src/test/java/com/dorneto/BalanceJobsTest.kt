package com.dorneto

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.dorneto.analyze.EventType
import com.dorneto.data.Repo
import com.dorneto.data.Status
import com.dorneto.stubs.BalanceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The balance jobs, run from MainActivity against the balance stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class BalanceJobsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val key = "sk-test-0001"

    @Test
    fun apiKeyIsSavedTrimmedMaskedEncryptedAndDeleted() {
        app.launch()
        compose.onNodeWithText("设置").performClick()
        compose.field(0).performTextInput("   ")
        compose.onNodeWithText("保存").performClick()
        assertFalse(Repo.hasKey())

        compose.field(0).performTextClearance()
        compose.field(0).performTextInput("  $key  ")
        compose.onNodeWithText("保存").performClick()
        compose.waitForText("sk-…0001")
        assertEquals(key, Repo.secureStore().loadApiKey())
        val stored = Repo.appContext().getSharedPreferences("secure", 0).all.values.joinToString()
        assertFalse(stored.contains(key))

        compose.onNodeWithText("删除").performClick()
        compose.waitForText("未配置")
        assertNull(Repo.secureStore().loadApiKey())
        compose.waitUntil(5_000) { Repo.state.value.status == Status.NO_KEY }
    }

    @Test
    fun refreshOnStartOnTapOnButtonAndOnTheIntervalClassifiesChanges() {
        AppRule.balance.setAccount(key, "CNY", grantedCents = 1_000, toppedCents = 10_000)
        Repo.secureStore().saveApiKey(key)
        app.launch()
        compose.waitForText("已连接")
        assertTrue(compose.hasText("110") && compose.hasText("充值 ¥100.00") && compose.hasText("赠金 ¥10.00"))

        AppRule.balance.setAccount(key, "CNY", 1_000, 9_950)
        compose.onNodeWithText("24 小时").performClick()
        compose.waitForText("¥0.50")

        AppRule.balance.setAccount(key, "CNY", 1_500, 9_950)
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("立即刷新").performClick()
        Espresso.pressBack()
        compose.waitForText("赠金 ¥15.00")

        AppRule.balance.setAccount(key, "CNY", 1_500, 9_900)
        compose.mainClock.advanceTimeBy(5 * 60_000L)
        compose.waitForText("¥1.00")
        assertEquals(listOf(EventType.SPEND, EventType.GRANT, EventType.SPEND), Repo.database().recentEvents(10).map { it.type })
        assertEquals(4, Repo.database().samplesSince("CNY", 0).size)
    }

    @Test
    fun statusesFollowTheServiceAnswers() {
        AppRule.balance.setAccount(key, "CNY", 0, 11_000)
        Repo.secureStore().saveApiKey("sk-unknown")
        app.launch()
        compose.waitForText("Key 无效")

        Repo.secureStore().saveApiKey(key)
        compose.onNodeWithText("24 小时").performClick()
        compose.waitForText("已连接")
        AppRule.balance.perMinuteLimit = 1
        compose.onNodeWithText("24 小时").performClick()
        compose.waitForText("限流")

        val port = AppRule.balance.baseUrl.substringAfterLast(":").toInt()
        AppRule.balance.close()
        compose.onNodeWithText("24 小时").performClick()
        compose.waitForText("数据陈旧")
        assertTrue(compose.hasText("110"))

        AppRule.balance = BalanceStandIn(port).apply { setAccount(key, "CNY", 0, 0) }
        compose.onNodeWithText("24 小时").performClick()
        compose.waitForText("余额不足")
    }

    @Test
    fun balanceCardOpensSettingsWithoutKeyAndDetailWithData() {
        app.launch()
        compose.onNodeWithText("剩余额度").performClick()
        compose.waitForText("DeepSeek API Key")
        Espresso.pressBack()

        AppRule.balance.setAccount(key, "CNY", 1_000, 10_000)
        compose.saveKeyInSettings(key)
        compose.waitForText("已连接")
        for (topped in listOf(9_950L, 10_450L)) {
            AppRule.balance.setAccount(key, "CNY", 1_000, topped)
            compose.onNodeWithText("24 小时").performClick()
            compose.waitForText("充值 ¥${topped / 100}.${"%02d".format(topped % 100)}")
        }
        compose.onNodeWithText("剩余额度").performClick()
        compose.waitForText("充值")
        assertTrue(compose.hasText("消耗") && compose.hasText("0.50"))
        val amounts = compose.onAllNodesWithText("¥", substring = true).fetchSemanticsNodes()
            .flatMap { n -> n.config[androidx.compose.ui.semantics.SemanticsProperties.Text].map { it.text } }
        assertEquals(listOf("+¥5.00", "-¥0.50"), amounts)
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        compose.waitForText("剩余额度")
    }

    @Test
    fun demoFillsTwoDaysThatTheDashboardShowsAndResetClearsIt() {
        app.launch()
        compose.runOnIdle { Repo.loadDemo() }
        compose.waitForText("/天")
        val s = Repo.state.value
        assertEquals(Status.CONNECTED, s.status)
        assertTrue(s.coveredHours >= 24.0 && s.spark.size == 60 && s.daysLeft != null)
        assertTrue(compose.hasText("平稳") && compose.hasText("${s.daysLeft!!.toInt()} 天"))
        assertFalse(compose.hasText("数据积累中"))

        compose.runOnIdle { Repo.resetAll() }
        compose.waitForText("尚未配置 API Key · 点此进入设置")
    }
}
