package com.dorneto

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.UserManager
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.dorneto.data.Repo
import com.dorneto.kiosk.Kiosk
import com.dorneto.kiosk.KioskAdmin
import java.util.Calendar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings, theme, night screen-off and kiosk, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class SettingsKioskTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val ctx get() = Repo.appContext()

    @Test
    fun refreshLoopWaitsTheChosenInterval() {
        val key = "sk-interval"
        AppRule.balance.setAccount(key, "CNY", 0, 10_000)
        Repo.secureStore().saveApiKey(key)
        app.launch()
        compose.waitForText("已连接")
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("1m").performClick()
        assertEquals(1, Repo.settings().refreshIntervalMin)
        // A new interval restarts the loop, which refreshes at once, then every minute.
        compose.waitUntil(10_000) { Repo.database().samplesSince("CNY", 0).size == 2 }
        AppRule.balance.setAccount(key, "CNY", 0, 9_000)
        compose.mainClock.advanceTimeBy(55_000)
        Thread.sleep(500)
        assertEquals(2, Repo.database().samplesSince("CNY", 0).size)
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitUntil(10_000) { Repo.database().samplesSince("CNY", 0).size == 3 }
        Espresso.pressBack()
        compose.waitForText("90")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeAppliesAtOnceAndSurvivesRecreation() {
        val scenario = app.launch()
        fun background(): Int {
            compose.waitForIdle()
            var pixel = 0
            scenario.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                pixel = bmp.getPixel(4, 4)
            }
            return pixel
        }
        val light = 0xFFF4F5F7.toInt()
        val dark = 0xFF07080A.toInt()
        assertEquals(light, background())
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("深色").performScrollTo().performClick()
        assertEquals(dark, background())
        scenario.recreate()
        assertEquals(dark, background())
        compose.onNodeWithText("浅色").performScrollTo().performClick()
        assertEquals(light, background())
        RuntimeEnvironment.setQualifiers("+night")
        compose.onNodeWithText("跟随系统").performScrollTo().performClick()
        scenario.recreate()
        assertEquals(0, Repo.settings().themeMode)
        assertEquals(dark, background())
    }

    @Test
    fun nightScreenOffLetsTheScreenGoOnlyAtNight() {
        val scenario = app.launch()
        fun keptOn(): Boolean {
            compose.waitForIdle()
            var on = false
            scenario.onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
            return on
        }
        assertTrue(keptOn())
        compose.onNodeWithText("设置").performClick()
        compose.onAllNodesWithText("关")[0].performScrollTo().performClick()
        assertTrue(Repo.settings().nightOffEnabled)
        assertEquals(!isNightTime(System.currentTimeMillis()), keptOn())
        compose.onNodeWithText("开").performScrollTo().performClick()
        assertFalse(Repo.settings().nightOffEnabled)
        assertTrue(keptOn())
    }

    @Test
    fun nightWindowRunsFrom2300To0700() {
        fun at(h: Int, m: Int) = Calendar.getInstance().apply { set(2026, 0, 5, h, m, 0) }.timeInMillis
        assertFalse(isNightTime(at(22, 59)))
        assertTrue(isNightTime(at(23, 0)))
        assertTrue(isNightTime(at(6, 59)))
        assertFalse(isNightTime(at(7, 0)))
    }

    @Test
    fun targetAndThresholdAreSavedClearedAndShownAgain() {
        app.launch()
        compose.onNodeWithText("设置").performClick()
        compose.field(1).performTextInput("100")
        compose.onNodeWithText("保存目标").performScrollTo().performClick()
        compose.field(2).performTextInput("12.5")
        compose.onNodeWithText("保存阈值").performScrollTo().performClick()
        assertEquals(10_000L, Repo.settings().targetBalanceCents)
        assertEquals(1_250L, Repo.settings().alertThresholdCents)
        Espresso.pressBack()
        compose.onNodeWithText("设置").performClick()
        assertTrue(compose.hasText("100.00") && compose.hasText("12.50"))

        compose.field(1).performTextClearance()
        compose.onNodeWithText("保存目标").performScrollTo().performClick()
        compose.field(2).performTextClearance()
        compose.field(2).performTextInput("abc")
        compose.onNodeWithText("保存阈值").performScrollTo().performClick()
        assertEquals(0L, Repo.settings().targetBalanceCents)
        assertEquals(0L, Repo.settings().alertThresholdCents)
        Espresso.pressBack()
        compose.onNodeWithText("设置").performClick()
        assertTrue(compose.hasText("例如 100.00") && compose.hasText("例如 10.00"))
    }

    @Test
    fun withoutDeviceOwnerNothingIsAppliedAndTheStatusLineSaysSo() {
        app.launch()
        assertFalse(Kiosk.applyDeviceOwnerPolicy(ctx))
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, ctx.getSystemService(ActivityManager::class.java).lockTaskModeState)
        compose.onNodeWithText("设置").performClick()
        assertTrue(compose.hasText("未激活 Device Owner · 当前为普通全屏模式") && compose.hasText("状态：NO_KEY · 覆盖 0.0h"))
    }

    @Test
    fun deviceOwnerStartAppliesKioskAndLongPressReleasesIt() {
        val admin = ComponentName(ctx, KioskAdmin::class.java)
        val dpm = ctx.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(admin)
        val users = ctx.getSystemService(UserManager::class.java)
        val am = ctx.getSystemService(ActivityManager::class.java)
        app.launch()
        assertArrayEquals(arrayOf("com.dorneto"), dpm.getLockTaskPackages(admin))
        assertEquals(0, dpm.getLockTaskFeatures(admin))
        val homes = mutableListOf<ComponentName>()
        shadowOf(ctx.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), homes, "com.dorneto")
        assertEquals(listOf(ComponentName(ctx, MainActivity::class.java)), homes)
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT) && users.hasUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)

        compose.onNodeWithText("设置").performTouchInput { longClick() }
        compose.waitForIdle()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT) || users.hasUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA))
        assertEquals(0, dpm.getLockTaskPackages(admin).size)
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS, dpm.getLockTaskFeatures(admin))
        homes.clear()
        shadowOf(ctx.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), homes, "com.dorneto")
        assertEquals(emptyList<ComponentName>(), homes)
        compose.onNodeWithText("设置").performClick()
        compose.waitForText("Device Owner 已激活 · 锁定任务可用")
    }
}
