package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.NodeCarrySweep
import java.time.Instant

/**
 * Files measured units into the remembered sweep. Every unit keeps its own
 * clock: settledAt survives the join.
 */
object NodeCarryMemory {

    /** The settled units a pass measured on one ASN. */
    data class Batch(
        val asn: Long,
        val units: List<NodeCarryUnit>,
        val network: String?,
        val reason: String?,
        val width: Long?,
        val epoch: Long
    )

    /**
     * File what a pass measured into it.
     *
     * The batch is reduced to what is worth remembering and then merged with
     * the same rule the screen uses.
     */
    fun file(batch: Batch, into: NodeCarrySweep?, at: Instant = Instant.now()): NodeCarrySweep {
        val names = HashMap<Long, String>()
        val answers = HashMap<Long, MutableMap<NodeCarryStep, NodeCarryStepResult>>()
        val order = ArrayList<Long>()
        for (unit in batch.units) {
            // The first unit for a node fixes its name and its position in the rows.
            if (names[unit.serverID] == null) {
                order.add(unit.serverID)
                names[unit.serverID] = unit.serverName
            }
            // Each result is stamped with its own settledAt. A later unit for the same node and
            // step replaces the earlier one.
            answers.getOrPut(unit.serverID) { linkedMapOf() }[unit.step] = unit.result.measured(unit.settledAt)
        }
        /**
         * Every filed row is marked non-active.
         */
        val rows = order.map { id ->
            NodeCarryRow(
                serverID = id,
                serverName = names[id] ?: "",
                isActive = false,
                steps = answers[id] ?: emptyMap()
            )
        }
        /**
         * Unsettled steps and steps whose trigger no longer holds are dropped before filing.
         */
        val filed = NodeCarryEvidence.remembering(
            NodeCarrySweep(at, rows, batch.network, batch.asn, batch.reason, width = batch.width)
        )
        /**
         * The batch is the live side, so its rows overlay the stored ones and its metadata
         * replaces the stored sweep's.
         */
        return NodeCarryEvidence.merge(into, filed) ?: filed
    }
}
