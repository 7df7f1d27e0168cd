package com.dorneto.analyze

import java.math.BigDecimal
import java.math.RoundingMode

/** Amounts are kept as whole cents; these turn them into text and back. */
object Money {
    /** "110.00" -> 11000; blank or unparsable text -> null. */
    fun parseCents(text: String?): Long? =
        text?.trim()?.toBigDecimalOrNull()?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)?.toLong()

    /** 11000 -> "110.00". */
    fun plain(cents: Long): String = BigDecimal.valueOf(cents, 2).toPlainString()

    fun symbol(currency: String): String = when (currency.uppercase()) {
        "CNY" -> "¥"
        "USD" -> "$"
        else -> "$currency "
    }

    fun withSymbol(cents: Long, currency: String): String = symbol(currency) + plain(cents)

    /** A daily amount; the caller adds the "/天" unit where it wants one. */
    fun perDay(cents: Long, currency: String): String = withSymbol(cents, currency)
}
