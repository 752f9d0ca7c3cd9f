package com.valsalia.core.engines

import com.valsalia.core.sleepUnlessCancelled
import java.time.Instant
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Sleep out whatever is left between [startedAt] and [deadline], if anything; answers true whether or not
 *  the wait was cut short by cancellation. */
private suspend fun sleepUntilDeadline(startedAt: Instant, deadline: Instant): Boolean {
    // seconds may be negative while nano is always 0..999,999,999, so the sum is exact: -1 s +
    // 500,000,000 ns = -0.5 s.
    val remaining = java.time.Duration.between(startedAt, deadline).run {
        seconds.toDuration(DurationUnit.SECONDS) + nano.toDuration(DurationUnit.NANOSECONDS)
    }
    if (remaining > Duration.ZERO) {
        sleepUnlessCancelled(remaining)
    }
    return true
}
