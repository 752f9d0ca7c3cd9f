/*
 * Builds one target's result row from measured and baseline probes run concurrently, and replaces
 * it with a stopped row when the coroutine is no longer active.
 */
package com.valsalia.core.engines

import com.valsalia.core.models.ResourceRow
import com.valsalia.core.models.ResourceTarget
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/** Checks one target, running the measured and the baseline probe in parallel. */
internal suspend fun ResourceCheckEngine.row(t: ResourceTarget, serverID: Long, startedAt: Instant): ResourceRow =
    coroutineScope {
        val measured = async { measureTarget(t, serverID) }
        val base = async { baselineTarget(t) }
        val tResult = measured.await()
        val bResult = base.await()
        val row = ResourceRow(t, tResult, bResult)

        // This check runs only after both awaits return; if inactive, both results are dropped in
        // favour of stopped(t, serverID) with a null baseline.
        if (!currentCoroutineContext().isActive) ResourceRow(t, stopped(t, serverID), null) else row
    }
