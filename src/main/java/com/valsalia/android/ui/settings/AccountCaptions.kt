package com.valsalia.android.ui.settings

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Byte counts in decimal units (1 kB = 1000 B), rounded half-even on the magnitude and
 * formatted with US grouping symbols.
 */
private val THOUSAND = BigDecimal(1000)
private val BYTE_UNITS = listOf("kB", "MB", "GB", "TB", "PB")
private val BYTE_DECIMALS = listOf(0, 1, 2, 2, 2)

fun byteCount(bytes: Long): String {
    // Zero bytes is the only count worded as "Zero kB" rather than "0 bytes".
    if (bytes == 0L) return "Zero kB"
    val count = BigDecimal(bytes).abs()
    // Pick the smallest unit whose rounded value stays below 1000, so a count just under a
    // unit boundary does not round up to "1,000" of the smaller unit.
    var unit = -1
    // The loop never passes the last unit, so very large counts stay in PB even when the value is
    // 1000 or more.
    while (unit < BYTE_UNITS.lastIndex &&
        roundedIn(count, unit).compareTo(THOUSAND) >= 0
    ) {
        unit++
    }
    if (unit < 0) {
        // "byte" is singular only when the magnitude is exactly one.
        return if (count.compareTo(BigDecimal.ONE) == 0) "$bytes byte" else "$bytes bytes"
    }
    // Dividing by a power of 1000 always gives a finite decimal, so the divide without a
    // MathContext cannot throw. Example: 1,536,000 bytes becomes 1.536 MB, which rounds to "1.5
    // MB".
    val value = BigDecimal(bytes).divide(THOUSAND.pow(unit + 1)).setScale(BYTE_DECIMALS[unit], RoundingMode.HALF_EVEN)
    // With "#,##0.##", trailing zeros are dropped, so a value of 1.0 prints as "1".
    val formatter = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US))
    formatter.roundingMode = RoundingMode.HALF_EVEN
    return "${formatter.format(value)} ${BYTE_UNITS[unit]}"
}

private fun roundedIn(count: BigDecimal, unit: Int): BigDecimal {
    if (unit < 0) return count
    return count.divide(THOUSAND.pow(unit + 1)).setScale(BYTE_DECIMALS[unit], RoundingMode.HALF_EVEN)
}

/**
 * Received and sent traffic, e.g. `"↓ 7.17 GB · ↑ 68.70 GB"`: the down-arrow then the
 * up-arrow, one space after each arrow and a spaced middot between them. Arrows are
 * U+2193 and U+2191.
 *
 * Every number and unit inside comes from [byteCount].
 */
fun trafficPair(received: Long, sent: Long): String =
    "↓ ${byteCount(received)} · ↑ ${byteCount(sent)}"
