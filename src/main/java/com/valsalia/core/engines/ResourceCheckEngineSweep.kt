/*
 * Each launched check sends its row to a channel, and a single loop receives rows, stores them by
 * targetID, reports progress and launches the next pending target. running counts checks that were
 * launched but not yet received, and the sweep ends when it reaches zero.
 */
package com.valsalia.core.engines

import com.valsalia.core.models.ResourceRow
import com.valsalia.core.models.ResourceTarget
import java.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Worker-pool sweep feeding `rows` in place, with at most `concurrency` checks running at once.
 * Progress is reported after each row unless the device slept since `startedAt`.
 */
internal suspend fun ResourceCheckEngine.sweep(
    targets: List<ResourceTarget>,
    serverID: Long,
    startedAt: Instant,
    rows: MutableMap<Long, ResourceRow>,
) {
    coroutineScope {
        // Unlimited capacity means a finishing check never waits on the receiving loop.
        val landed = Channel<ResourceRow>(capacity = Channel.UNLIMITED)
        val pending = ArrayDeque(targets)
        var running = 0

        fun start(t: ResourceTarget) {
            launch { landed.send(row(t, serverID, startedAt)) }; running += 1
        }

        while (running < concurrency && isActive && pending.isNotEmpty()) start(pending.removeFirst())
        // Empty targets, a concurrency of zero or less, or an inactive scope start nothing, so no
        // progress is reported.
        if (running <= 0) return@coroutineScope

        while (true) {
            val row = landed.receive()
            running -= 1
            rows[row.target.targetID] = row
            if (!sleptSince(startedAt)) {
                onProgress?.invoke(assemble(targets, serverID, startedAt, rows, false))
            }
            // Each received check is replaced by one new start; once inactive, nothing new starts
            // and the loop only drains the checks still in flight.
            if (isActive && pending.isNotEmpty()) start(pending.removeFirst())
            if (running <= 0) break
        }
    }
}
