package com.valsalia.android.tunnel

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Checks whether the seam settled, bounded by [nanos] nanoseconds.
 *
 * A zero limit asks the seam directly with a zero duration and is not bounded by a timeout.
 *
 * @param nanos the time limit in nanoseconds.
 *
 * @param made the seam to check.
 *
 * @return null when the time limit ran out first, otherwise the seam's answer.
 */
internal suspend fun settledWithin(nanos: Long, made: TunnelSweepSeam.Made): Boolean? {
    // A zero limit would make withTimeoutOrNull return null at once, so the seam is asked directly
    // and gives a real answer.
    if (nanos == 0L) return made.settled(Duration.ZERO)
    // The seam gets the same limit as the outer timeout; overrunning it yields null.
    return withTimeoutOrNull(nanos.toDuration(DurationUnit.NANOSECONDS)) {
        made.settled(nanos.toDuration(DurationUnit.NANOSECONDS))
    }
}
