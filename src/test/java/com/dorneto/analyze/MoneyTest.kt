/*
 * parseCents reads decimal text into whole cents, trimming spaces and giving null for blank, null
 * or comma-decimal text; plain, withSymbol and perDay print cents with two decimals.
 */
package com.dorneto.analyze

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MoneyTest {
    @Test
    fun parsesDecimalTextToCents() {
        assertEquals(11_000L, Money.parseCents("110.00"))
        assertEquals(11_000L, Money.parseCents("110"))
        assertEquals(150L, Money.parseCents(" 1.5 "))
        assertNull(Money.parseCents(""))
        assertNull(Money.parseCents("   "))
        assertNull(Money.parseCents("12,50"))
        assertNull(Money.parseCents(null))
    }

    @Test
    fun formatsCentsWithTheCurrencySymbol() {
        assertEquals("110.00", Money.plain(11_000))
        assertEquals("0.05", Money.plain(5))
        assertEquals("¥1.50", Money.withSymbol(150, "CNY"))
        // Currency codes match case-insensitively, and a code with no known symbol, like EUR, is
        // printed as the code plus a space.
        assertEquals("$1.50", Money.withSymbol(150, "usd"))
        assertEquals("EUR 1.50", Money.withSymbol(150, "EUR"))
        assertEquals("¥12.00", Money.perDay(1_200, "CNY"))
    }
}
