package com.valsalia.core.engines

import com.valsalia.core.models.ResourcePhase
import com.valsalia.core.models.ResourceResult
import com.valsalia.core.models.ResourceRow
import com.valsalia.core.models.ResourceSweep
import com.valsalia.core.models.ResourceTarget
import java.time.Instant
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * One pass over a list of sites: each target is measured through [measure], at most [concurrency] at a time, and the
 * table is streamed through [onProgress] as rows land. While a pass runs, a watch pauses in steps of [sleepWatchMs]
 * through [pause] and reads [now] around each step; a step that took far longer by the wall clock means the device
 * slept, and such a pass is no longer a measurement of this moment ([slept]). Where [baseline] is given, each target
 * is also measured through it, on the road outside the VPN, beside the measured one.
 */
class ResourceCheckEngine(
    internal val concurrency: Int,
    private val measure: suspend (ResourceTarget, Long) -> ResourceResult,
    private val pause: suspend (Long) -> Unit,
    private val now: () -> Instant,
    private val baseline: (suspend (ResourceTarget) -> ResourceResult)? = null,
) {
    /** Streams the table as it fills. */
    @Volatile var onProgress: ((ResourceSweep) -> Unit)? = null

    private val lock = Any()

    /** The start of every pass during which the device slept. */
    private val sleptPasses = HashSet<Instant>()

    suspend fun sweep(list: List<ResourceTarget>, serverID: Long): ResourceSweep {
        val startedAt = now()
        val rows = LinkedHashMap<Long, ResourceRow>()
        onProgress?.invoke(assemble(list, serverID, startedAt, rows, false))
        coroutineScope {
            val watch = launch { watchForSleep(startedAt) }
            try {
                sweep(list, serverID, startedAt, rows)
            } finally {
                watch.cancel()
            }
        }
        return assemble(list, serverID, startedAt, rows, true)
    }

    /** Whether the device slept while [sweep] was measured. */
    fun slept(sweep: ResourceSweep): Boolean = sleptSince(sweep.startedAt)

    internal fun sleptSince(startedAt: Instant): Boolean = synchronized(lock) { startedAt in sleptPasses }

    private suspend fun watchForSleep(startedAt: Instant) {
        while (true) {
            val before = now()
            pause(sleepWatchMs)
            val took = java.time.Duration.between(before, now()).toMillis()
            if (took > sleepWatchMs + sleepSlackMs) {
                synchronized(lock) { sleptPasses.add(startedAt) }
                return
            }
        }
    }

    internal suspend fun measureTarget(t: ResourceTarget, serverID: Long): ResourceResult = measure(t, serverID)

    /** The same target on the road outside the VPN; null for a pass that is itself measured there. */
    internal suspend fun baselineTarget(t: ResourceTarget): ResourceResult? = baseline?.invoke(t)

    /** The result of a check that was stopped before it finished. */
    internal fun stopped(t: ResourceTarget, serverID: Long): ResourceResult = ResourceResult(
        serverID, t.targetID, false, ResourcePhase.skipped, 0L, 0L, 0L, 0L, 0L, "",
        "stopped before it finished", now(),
    )

    /** The table in the list's order; when [final], targets that never landed read as stopped. */
    internal fun assemble(
        targets: List<ResourceTarget>, serverID: Long, startedAt: Instant,
        rows: Map<Long, ResourceRow>, final: Boolean,
    ): ResourceSweep = ResourceSweep(
        serverID, startedAt,
        targets.map { t ->
            rows[t.targetID] ?: if (final) ResourceRow(t, stopped(t, serverID)) else ResourceRow(t)
        },
    )

    companion object {
        /** The step of the sleep watch. */
        const val sleepWatchMs = 1_000L
        /** How much longer than its step a pause may take before it counts as sleep. */
        const val sleepSlackMs = 10_000L
    }
}
