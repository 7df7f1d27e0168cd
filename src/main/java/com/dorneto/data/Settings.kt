package com.dorneto.data

import android.content.Context

/** User settings, kept in SharedPreferences; each write is visible to the next read at once. */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var relayEnabled: Boolean
        get() = prefs.getBoolean("relayEnabled", false)
        set(v) = prefs.edit().putBoolean("relayEnabled", v).apply()
    var relayHost: String
        get() = prefs.getString("relayHost", "") ?: ""
        set(v) = prefs.edit().putString("relayHost", v).apply()
    var relayPort: Int
        get() = prefs.getInt("relayPort", 18778)
        set(v) = prefs.edit().putInt("relayPort", v).apply()
    var refreshIntervalMin: Int
        get() = prefs.getInt("refreshIntervalMin", 5)
        set(v) = prefs.edit().putInt("refreshIntervalMin", v).apply()
    /** 0 = follow the system, 1 = light, 2 = dark. */
    var themeMode: Int
        get() = prefs.getInt("themeMode", 0)
        set(v) = prefs.edit().putInt("themeMode", v).apply()
    var nightOffEnabled: Boolean
        get() = prefs.getBoolean("nightOffEnabled", false)
        set(v) = prefs.edit().putBoolean("nightOffEnabled", v).apply()
    /** 0 means no target. */
    var targetBalanceCents: Long
        get() = prefs.getLong("targetBalanceCents", 0L)
        set(v) = prefs.edit().putLong("targetBalanceCents", v).apply()
    /** 0 means no threshold. */
    var alertThresholdCents: Long
        get() = prefs.getLong("alertThresholdCents", 0L)
        set(v) = prefs.edit().putLong("alertThresholdCents", v).apply()
}
