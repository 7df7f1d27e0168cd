/*
 * One currency's balance in cents, with total, granted and topped-up amounts.
 */
package com.dorneto.data

data class BalanceInfo(
    val currency: String,
    val totalCents: Long,
    val grantedCents: Long,
    val toppedCents: Long,
)
