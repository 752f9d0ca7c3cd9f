package com.valsalia.core.logic

import com.valsalia.core.engines.NodeCarryDeadlines
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.NodeCarrySweep

import java.time.Instant

import kotlin.time.DurationUnit

/**
 * Gates carry units before they are published: units wait until the gate opens, and the
 * units of rows still awaiting their handshake (or answered by a stranger) are held until
 * the cut.
 */
class CarryMemoryGate(
    private val now: () -> Instant = { Instant.now() },
) {
    /** What the cut decides about the deferred units. */
    data class Closing(
        val release: List<NodeCarryUnit>,
        val unanswered: List<NodeCarryUnit>,
        val intercepted: Boolean,
    )

    /** Units admitted while the gate was still closed. */
    private var waiting: List<NodeCarryUnit> = emptyList()

    /** Units held per server until the cut, and the order their servers were first held in. */
    private val held: HashMap<Long, List<NodeCarryUnit>> = HashMap()
    // HashMap iteration order is unspecified, so this list fixes the order closing releases held
    // units in.
    private val heldOrder: ArrayList<Long> = ArrayList()

    /** Every (server, step) already admitted, so no unit is admitted twice. */
    private data class Key(val serverID: Long, val step: NodeCarryStep)
    // Never cleared, not even by closing, so a step is admitted at most once for the life of this
    // gate.
    private val seen: HashSet<Key> = HashSet()

    companion object {
        /** A step that took more than this many times its ceiling is dropped. */
        const val napFactor = 3.0

        /** True when the step's time exceeds [napFactor] times the step's ceiling. */
        internal fun tookANap(step: NodeCarryStep, r: NodeCarryStepResult): Boolean {
            // A result with no recorded time never counts as a nap.
            val observed = r.ms ?: return false
            // Example: a 10-second ceiling drops any step slower than 30,000 ms.
            return observed > NodeCarryDeadlines.ceiling(step).toDouble(DurationUnit.SECONDS) * napFactor * 1000.0
        }

        /**
         * True while the row's reality-auth step is pending or running, or when it failed
         * with "camo" and the camouflage step is missing, pending or running.
         */
        internal fun awaitsItsHandshake(row: NodeCarryRow): Boolean {
            val auth = row.steps[NodeCarryStep.RealityAuth] ?: return false
            if (auth.state == NodeCarryState.Pending || auth.state == NodeCarryState.Running) return true
            if (auth.state == NodeCarryState.Failed && auth.word == "camo") {
                // A missing camouflage step still counts as awaiting.
                val camouflage = row.steps[NodeCarryStep.Camouflage] ?: return true
                return camouflage.state == NodeCarryState.Pending || camouflage.state == NodeCarryState.Running
            }
            return false
        }
    }

    /** Opens once a sweep says anything about the fleet, and then stays open. */
    var isOpen: Boolean = false
        private set

    /** Number of units currently held until the cut. */
    val heldCount: Int get() = held.values.sumOf { it.size }

    /** Number of units waiting for the gate to open. */
    val waitingCount: Int get() = waiting.size

    /** Number of units dropped because their step took a nap. */
    var droppedAsNap: Int = 0
        private set

    /**
     * Admit one sweep row by row. Returns the units safe to publish now; the rest wait or
     * are held.
     */
    fun admit(sweep: NodeCarrySweep): List<NodeCarryUnit> {
        val at = now()
        val beside = mutableListOf<NodeCarryUnit>()
        for (row in sweep.rows) {
            // Only rows that are no longer active are admitted.
            if (row.isActive) continue
            // Units already held for this server are re-decided together with the new ones.
            val newly = (held.remove(row.serverID) ?: emptyList()).toMutableList()
            for (step in NodeCarryStep.entries) {
                val result = row.steps[step] ?: continue
                if (!NodeCarryEvidence.settled(result)) continue
                // Marked seen before the nap check, so a napped step is dropped for good;
                // unsettled steps stay unmarked and can come back later.
                if (!seen.add(Key(row.serverID, step))) continue
                if (tookANap(step, result)) { droppedAsNap += 1; continue }
                newly += NodeCarryUnit(row.serverID, row.serverName, step, result, at)
            }
            if (newly.isEmpty()) continue
            if (awaitsItsHandshake(row) || NodeCarryEvidence.answeredByAStranger(row)) {
                held[row.serverID] = newly
                // A server that is held again keeps its first position.
                if (row.serverID !in heldOrder) heldOrder += row.serverID
            } else {
                beside += newly
            }
        }
        // Opened before publishing, so the opening sweep's units go out together with everything
        // that waited.
        if (!isOpen && NodeCarryEvidence.saysAnythingAboutTheFleet(sweep)) isOpen = true
        val published = if (isOpen) waiting + beside else emptyList()
        waiting = if (isOpen) emptyList() else waiting + beside
        return published
    }

    /**
     * Everything deferred, released or left unanswered at the cut; the gate's buffers are
     * emptied afterwards.
     */
    fun closing(sweep: NodeCarrySweep): Closing {
        // Under interception held units are neither released nor reported unanswered; they are
        // discarded.
        val intercepted = NodeCarryEvidence.tlsIntercepted(sweep)
        val release = if (intercepted) emptyList() else
            heldOrder.flatMap { held[it].orEmpty() }
        // Once open, admit always empties waiting, so only held units are left to release.
        val result = if (isOpen) {
            Closing(release = release + emptyList<NodeCarryUnit>(), unanswered = emptyList(), intercepted = intercepted)
        } else {
            // Never opened: nothing is released; without interception the waiting and held
            // units are reported as unanswered.
            Closing(
                release = emptyList(),
                unanswered = (if (intercepted) emptyList() else (waiting + release)),
                intercepted = intercepted,
            )
        }
        waiting = emptyList(); held.clear(); heldOrder.clear()
        return result
    }
}
