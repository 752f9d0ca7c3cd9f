package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import java.time.Instant

/**
 * What the carry resumes, and from where.
 *
 * A checkpoint records what the last sweep still had to touch, and when that
 * sweep never finished the next sweep gets exactly the part of that set that is
 * still in the fleet.
 */
object CarryResume {

    /** Which set a sweep is to touch, and what to tell the user. */
    data class Plan(
        /** The servers to touch this sweep. */
        val servers: List<Server>,
        /** What to tell the user about this sweep. */
        val reason: String,
        /** The ids this sweep resumes from the checkpoint, or `null` when it resumes nothing. */
        val resuming: Set<Long>?,
    )

    /** The table with the new sweep written over it, corrected by that sweep's evidence. */
    fun finishing(table: NodeCarrySweep, with: NodeCarrySweep): NodeCarrySweep =
        NodeCarryEvidence.correcting(table.writing(with), with)

    /**
     * The nodes that have gone unasked the longest come first.
     *
     * A node never asked counts as asked in the distant past. A tie goes to the
     * order the fleet is already in. This reorders the set; it never shrinks it.
     */
    fun stalestFirst(servers: List<Server>, asked: Map<Long, Instant>): List<Server> =
        servers.mapIndexed { index, server -> index to server }
            .sortedWith(Comparator { a, b ->
                val lastA = asked[a.second.id] ?: ActivityLog.distantPast
                val lastB = asked[b.second.id] ?: ActivityLog.distantPast
                // A node never asked sorts as the distant past, so it comes first; equal times
                // fall back to the original index, so ties keep fleet order.
                if (lastA != lastB) lastA.compareTo(lastB) else a.first.compareTo(b.first)
            })
            .map { it.second }

    /** The ids of the nodes this sweep fully asked. */
    fun asked(sweep: NodeCarrySweep): List<Long> =
        sweep.rows.filter { wasAsked(it) }.map { it.serverID }

    /**
     * A node counts as asked when it is not the one in use, has settled steps,
     * and no step had the sweep stop asking.
     */
    fun wasAsked(row: NodeCarryRow): Boolean {
        // The node in use never counts as asked, even when all its steps have settled.
        if (row.isActive) return false
        // A row with no steps is not asked, though none() alone would pass it.
        if (row.steps.isEmpty() || !row.isSettled) return false
        return row.steps.values.none { it.sweepStoppedAsking }
    }

    /** Whether the sweep after a resume closed any of the nodes it resumed. */
    fun progressed(resuming: Set<Long>, after: CarryWork?): Boolean {
        // No later checkpoint, or one with no remaining set, counts as nothing left open.
        val remaining = after?.remaining
        val closed = if (after != null && remaining != null) remaining.intersect(resuming) else null
        val measured = closed?.size ?: 0
        // Progress means fewer resumed ids are still open. For example, 5 resumed with 3 still
        // remaining gives true. An empty resume set never progresses.
        return measured < resuming.size
    }

    fun reason(left: Int): String = "finishing the last sweep — $left nodes left"

    /**
     * The ids still left from the last unfinished sweep, limited to the current
     * fleet. `null` unless the reason is an unfinished sweep, the checkpoint is
     * for this ASN, and some of what it names is still in the fleet.
     */
    fun leftover(
        reason: String,
        work: CarryWork?,
        asn: Long?,
        fleet: List<Server>,
    ): Set<Long>? {
        // Only this exact wording resumes; any other reason returns the whole fleet through plan.
        if (reason != "the last sweep never finished") return null
        val checkpoint = work ?: return null
        // A checkpoint for another ASN, or a null ASN on one side only, is ignored.
        if (checkpoint.asn != asn) return null
        val stillInFleet = fleet.map { it.id }.toSet()
        val todo = checkpoint.remaining.intersect(stillInFleet)
        // When none of the checkpoint's nodes is still in the fleet, this returns null so the
        // sweep is not planned over an empty set.
        return if (todo.isEmpty()) null else todo
    }

    fun plan(reason: String, work: CarryWork?, asn: Long?, fleet: List<Server>): Plan =
        when (val left = leftover(reason, work, asn, fleet)) {
            // With nothing to resume, the caller's reason is kept and every fleet node is swept.
            null -> Plan(servers = fleet, reason = reason, resuming = null)
            else -> Plan(servers = fleet.filter { left.contains(it.id) },
                reason = reason(left.size), resuming = left)
        }
}
