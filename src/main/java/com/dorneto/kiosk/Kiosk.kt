package com.dorneto.kiosk

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.UserManager
import android.provider.Settings
import android.util.Log
import com.dorneto.MainActivity

/**
 * Kiosk lockdown. All of it degrades gracefully when the app is NOT the device owner:
 * the functions just no-op and the app keeps working.
 */
object Kiosk {

    fun adminComponent(ctx: Context) = ComponentName(ctx, KioskAdmin::class.java)

    fun dpm(ctx: Context): DevicePolicyManager =
        ctx.getSystemService(DevicePolicyManager::class.java)

    fun isDeviceOwner(ctx: Context): Boolean = runCatching {
        dpm(ctx).isDeviceOwnerApp(ctx.packageName)
    }.getOrDefault(false)

    fun isAdminActive(ctx: Context): Boolean = runCatching {
        dpm(ctx).isAdminActive(adminComponent(ctx))
    }.getOrDefault(false)

    /**
     * Apply the full kiosk policy. Only effective as device owner. Returns true if the policy
     * was applied.
     */
    fun applyDeviceOwnerPolicy(ctx: Context): Boolean {
        // Every step below depends on device-owner status; isDeviceOwner reports false on any
        // exception, so a lookup failure makes this a no-op.
        if (!isDeviceOwner(ctx)) return false
        val dpm = dpm(ctx)
        val admin = adminComponent(ctx)
        // Only the two lock-task calls can make this return false; each later step is caught on
        // its own, so one failing neither skips the rest nor changes the result.
        return runCatching {
            // Only our package may enter lock-task mode.
            dpm.setLockTaskPackages(admin, arrayOf(ctx.packageName))
            // Pin the lock task down: nothing else (no Home/Recents/notifications/keyguard).
            dpm.setLockTaskFeatures(admin, 0)
            // Make us the persistent HOME so the launcher can't be escaped to.
            runCatching {
                val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                dpm.addPersistentPreferredActivity(
                    admin, filter, ComponentName(ctx, MainActivity::class.java)
                )
            }
            // Explicitly disable the status bar and keyguard as well.
            runCatching { dpm.setStatusBarDisabled(admin, true) }
            runCatching { dpm.setKeyguardDisabled(admin, true) }
            // Keep the screen on whenever plugged in (AC, USB or wireless).
            runCatching {
                // The value is the OR of the plug-type flags, 1 | 2 | 4 = "7", so any power source
                // keeps the screen on.
                dpm.setGlobalSetting(
                    admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    (BatteryManager.BATTERY_PLUGGED_AC or
                        BatteryManager.BATTERY_PLUGGED_USB or
                        BatteryManager.BATTERY_PLUGGED_WIRELESS).toString()
                )
            }
            // Block safe boot and mounting physical media.
            runCatching { dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT) }
            runCatching { dpm.addUserRestriction(admin, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA) }
            true
        }.getOrElse { e ->
            Log.w("KioskAdmin", "applyDeviceOwnerPolicy failed: ${e.message}")
            false
        }
    }

    /** Release the kiosk policy. */
    fun releaseDeviceOwnerPolicy(ctx: Context) {
        if (!isDeviceOwner(ctx)) return
        val dpm = dpm(ctx)
        val admin = adminComponent(ctx)
        // Each undo step is caught separately so one failure doesn't stop the others from running.
        runCatching { dpm.setStatusBarDisabled(admin, false) }
        runCatching { dpm.setKeyguardDisabled(admin, false) }
        runCatching {
            // "0" means no plug type keeps the screen on.
            dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "0")
        }
        runCatching { dpm.clearUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT) }
        runCatching { dpm.clearUserRestriction(admin, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA) }
        runCatching { dpm.clearPackagePersistentPreferredActivities(admin, ctx.packageName) }
        // Android's default lock-task features, and no package allowed into lock-task mode.
        runCatching { dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS) }
        runCatching { dpm.setLockTaskPackages(admin, emptyArray()) }
    }

    /**
     * Enter lock-task mode. With device-owner + lockTaskPackages this is a full lock. Without it,
     * Android shows a "pin this app" prompt the user can dismiss.
     */
    fun startLockTask(activity: Activity) {
        // Failure to enter lock task is swallowed so the caller carries on either way.
        runCatching { activity.startLockTask() }
    }

    fun stopLockTask(activity: Activity) {
        runCatching { activity.stopLockTask() }
    }
}
