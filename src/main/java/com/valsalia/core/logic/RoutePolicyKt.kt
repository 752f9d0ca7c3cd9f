@file:JvmName("RoutePolicyKt")

package com.valsalia.core.logic

import java.time.Instant
import kotlin.math.floor
import kotlin.math.roundToLong

/** Converts fractional epoch seconds to an Instant clamped to Instant's range; NaN maps to the epoch. */
fun instantOfEpoch(seconds: Double): Instant {
    if (seconds.isNaN()) return Instant.EPOCH
    // Floor keeps the fraction non-negative: -1.5 gives whole -2 and 500_000_000 nanos.
    val whole = floor(seconds).coerceIn(Instant.MIN.epochSecond.toDouble(), Instant.MAX.epochSecond.toDouble())
    // Rounding can reach 1_000_000_000, so nanos are clamped.
    return Instant.ofEpochSecond(whole.toLong(), ((seconds - whole) * 1_000_000_000).roundToLong().coerceIn(0L, 999_999_999L))
}
