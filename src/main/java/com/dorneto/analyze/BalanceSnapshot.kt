package com.dorneto.analyze

/**
 * One balance sample of one currency, in cents. ts is wall-clock time; mono is
 * SystemClock.elapsedRealtime() at the same moment, so gaps survive clock changes.
 */
data class BalanceSnapshot(
    val ts: Long,
    val mono: Long,
    val currency: String,
    val totalCents: Long,
    val grantedCents: Long,
    val toppedCents: Long,
    val available: Boolean,
)
