package com.valsalia.core.logic

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.floor
import kotlin.math.max

/** Short traffic totals for the Connected card. */
object Volume {
    /**
     * Counting starts at KB, so 820 bytes shows as "0.8 KB".
     */
    private val units = listOf("KB", "MB", "GB", "TB")

    /** 0.8 KB, 854 KB, 2.3 MB, 14 GB. */
    fun short(n: Long): String {
        // A negative total shows as "0.0 KB".
        var value = max(0L, n) / 1024.0
        var unit = units.first()
        for (next in units.drop(1)) {
            // TB is the last unit, so larger totals stay in TB as big whole numbers.
            if (value < 1024) break
            value /= 1024
            unit = next
        }
        // One decimal below 10, whole numbers from there on.
        val formatted =
            if (value < 10)
                // Rounding happens within the unit, so 9.96 MB prints as "10.0 MB" and 1023.6 KB
                // as "1024 KB".
                BigDecimal(value).setScale(1, RoundingMode.HALF_EVEN).toPlainString()
            else
                BigDecimal(floor(value + 0.5)).setScale(0, RoundingMode.HALF_EVEN).toPlainString()
        return "$formatted $unit"
    }
}
