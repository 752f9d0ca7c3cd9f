package com.valsalia.android.tunnel

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits for [work] to finish, but no longer than [nanos] nanoseconds.
 *
 * @param nanos the time limit in nanoseconds.
 *
 * @param work the job to wait for.
 *
 * @return null when the time limit ran out first, otherwise Unit.
 */
internal suspend fun closeTimeout(
    nanos: Long,
    work: Job,
): Unit? = withTimeoutOrNull(nanos.toDuration(DurationUnit.NANOSECONDS)) { work.join() }
