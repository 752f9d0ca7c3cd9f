package com.valsalia.android.ui.carry

import com.valsalia.core.engines.CarryReportQueue

/** Flushes the queued carry reports once a pass has ended. */
internal suspend fun flushCarryReports(queue: CarryReportQueue) {
    // Takes the queue as a parameter, so it needs no model instance.
    queue.flush()
}
