package com.valsalia.core.logic

/** One byte-counter sample: the cumulative byte count at a point in time. */
data class SpeedSample(
    /** Time of the sample, in seconds. */
    val at: Double,
    /** Cumulative bytes moved at [at]. */
    val bytes: Long,
)
