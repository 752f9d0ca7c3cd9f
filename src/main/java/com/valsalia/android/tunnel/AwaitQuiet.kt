/*
 * Joins the jobs in order under one shared deadline, giving true only if all finish in time.
 */
package com.valsalia.android.tunnel

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun awaitQuiet(timeoutMs: Long, jobs: List<Job>): Boolean =
    withTimeoutOrNull(timeoutMs) {
        for (job in jobs) job.join()
    } != null
