/*
 * Derives a list status for each server: a NodeListState judged from kept IDs and one sweep's
 * evidence, plus a flag saying whether a live sweep is still measuring it. byID runs of over every
 * server and keys the results by ID, and of joins state with isMeasuring. Evidence alone fixes the
 * state and live alone fixes the flag, so a node can be measuring while already Proven or NoWayIn.
 */
package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server

data class NodeListStatus(val state: NodeListState, val measuring: Boolean = false) {

    /**
     * Measuring has no effect here; only Proven and Vouched count as usable.
     */
    val isUsable: Boolean get() = state == NodeListState.Proven || state == NodeListState.Vouched

    companion object {
        fun byID(
            servers: List<Server>,
            evidence: NodeCarrySweep?,
            live: NodeCarrySweep?,
            choice: TransportChoice,
            keeping: Set<Long> = emptySet(),
            asn: Long? = null
        ): Map<Long, NodeListStatus> {
            val map = LinkedHashMap<Long, NodeListStatus>()
            for (server in servers) {
                // put returns the previous value, so a repeated server ID fails require with
                // IllegalArgumentException instead of overwriting; LinkedHashMap keeps the input
                // order.
                require(map.put(server.id, of(server, evidence, live, choice, keeping, asn)) == null) {
                    "Duplicate values for key: ${server.id}"
                }
            }
            return map
        }

        fun of(
            server: Server,
            evidence: NodeCarrySweep?,
            live: NodeCarrySweep?,
            choice: TransportChoice,
            keeping: Set<Long> = emptySet(),
            asn: Long? = null
        ): NodeListStatus =
            NodeListStatus(state = state(server, evidence, choice, keeping, asn), measuring = isMeasuring(server.id, live))

        internal fun isMeasuring(serverID: Long, live: NodeCarrySweep?): Boolean {
            // With no live sweep, or no row for this ID, the node counts as not measuring.
            val row = live?.rows?.firstOrNull { it.serverID == serverID }
            return row?.isMeasuring ?: false
        }

        // Kept or proven nodes are Proven, vouched ones Vouched. A measured node whose
        // every offered proving channel came back false is NoWayIn; anything else is Unmeasured.
        internal fun state(
            server: Server,
            evidence: NodeCarrySweep?,
            choice: TransportChoice,
            keeping: Set<Long>,
            asn: Long? = null
        ): NodeListState {
            // Checks run in order: keeping outranks any evidence, and proven outranks vouched.
            if (keeping.contains(server.id)) return NodeListState.Proven
            if (ProvenServers.provenProtocols(server, evidence, choice).isNotEmpty()) return NodeListState.Proven
            if (ProvenServers.vouchedProtocols(server, evidence, choice, asn).isNotEmpty()) return NodeListState.Vouched
            val row = evidence?.rows?.firstOrNull { it.serverID == server.id } ?: return NodeListState.Unmeasured
            val offered = ProvenServers.provingChannels(choice).filter { ProvenServers.offers(it, server) }
            if (offered.isEmpty()) return NodeListState.Unmeasured
            // Only an explicit false counts against a channel: verdicts false and false give
            // NoWayIn, while false and null give Unmeasured.
            return if (offered.all { TransportOffer.verdict(it, row) == false }) NodeListState.NoWayIn else NodeListState.Unmeasured
        }
    }
}
