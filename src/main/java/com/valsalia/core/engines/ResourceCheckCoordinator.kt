package com.valsalia.core.engines

import com.valsalia.core.models.ResourceResult
import com.valsalia.core.models.ResourceSweep
import com.valsalia.core.models.ResourceTarget
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Runs a sites pass through its [gate]: waits for the road to be [Deps.reachable], reads the target list, sweeps it,
 * hands the table to [Deps.persist] and reports it, unless the road never answered or the device slept during it.
 */
class ResourceCheckCoordinator(private val deps: Deps, private val gate: SweepGate) {

    class Deps(
        /** Waits for the road to carry; false when it never answered (the pass still measures, for the screen only). */
        val reachable: suspend () -> Boolean,
        val targets: suspend (Long) -> List<ResourceTarget>,
        val runSweep: suspend (List<ResourceTarget>, Long) -> ResourceSweep,
        val report: suspend (String, List<ResourceResult>) -> Unit,
        val persist: (ResourceSweep?) -> Unit,
        val slept: (ResourceSweep) -> Boolean,
    )

    /** One pass for [key]; null when the gate held it back, the target list failed or there was nothing to measure. */
    suspend fun run(key: Long, force: Boolean): ResourceSweep? {
        if (!gate.admit(force)) return null
        try {
            val reachable = deps.reachable()
            // A target list that could not be read (refused, Central unreachable) measures nothing.
            val list = try { deps.targets(key) } catch (e: CancellationException) { throw e } catch (e: Exception) { return null }
            if (list.isEmpty()) return null
            val sweep = deps.runSweep(list, key)
            deps.persist(sweep)
            if (reachable && !deps.slept(sweep)) {
                deps.report(UUID.randomUUID().toString().uppercase(), sweep.wireResults)
            }
            return sweep
        } finally {
            gate.done()
        }
    }

    /** The session ended: its floor no longer holds the next one's first pass. */
    fun endSession() = gate.reset()
}
