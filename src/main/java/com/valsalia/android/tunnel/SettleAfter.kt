package com.valsalia.android.tunnel

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Asks the seam whether it settled within [nanos] nanoseconds.
 *
 * @param made the seam to check.
 *
 * @param nanos the time limit in nanoseconds.
 *
 * @return the seam's answer.
 */
internal suspend fun settleAfter(made: TunnelSweepSeam.Made, nanos: Long): Boolean =
    made.settled(nanos.toDuration(DurationUnit.NANOSECONDS))
