package com.dorneto.ui

/**
 * Always uses a comma separator and ignores the device locale.
 */
object NumberFormat {
    // Groups the digits in threes from the right, e.g. 1234567 -> "1,234,567".
    fun thousands(v: Long): String =
        (if (v < 0) "-" else "") + v.toString().removePrefix("-").reversed().chunked(3).joinToString(",").reversed()
}
