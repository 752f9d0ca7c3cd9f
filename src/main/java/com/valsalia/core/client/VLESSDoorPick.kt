package com.valsalia.core.client

import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server

/**
 * Which nodes get a door.
 *
 * A node can carry a door only if it publishes a vless-reality transport. Doors aim first at nodes
 * the sweep has seen pass the VLESS step; an unmeasured node still gets a chance when nothing has.
 */
internal object VLESSDoorPick {

    /** How many doors are opened at most. */
    const val howMany = 3

    /**
     * The nodes to open doors on, best first. [passingOver] is the set to skip: a skipped node is
     * chosen again only when every node is skipped.
     */
    fun doors(
        servers: List<Server>,
        provenNodeIDs: Set<Long>,
        passingOver: Set<Long> = emptySet(),
    ): List<Long> {
        // Example: rung [1,2,3,4,5], skipping {1,2} and proven {4} gives [4]. With nothing proven
        // it gives [3,4,5].
        val rung = rungNodes(servers)
        val left = rung.filterNot { it in passingOver }
        val candidates = left.ifEmpty { rung }
        val proven = candidates.filter { it in provenNodeIDs }
        // Once any candidate is proven, only proven nodes are returned, even if fewer than
        // howMany.
        return if (proven.isNotEmpty()) proven.take(howMany) else candidates.take(howMany)
    }

    /** Every node that publishes the vless-reality transport, in roster order. */
    fun rungNodes(servers: List<Server>): List<Long> =
        servers
            .filter { it.transports.any { transport -> transport.protocolName == "vless-reality" } }
            .map { it.id }

    /** The nodes whose VLESS step passed in the last sweep. */
    fun proven(sweep: NodeCarrySweep?): Set<Long> {
        sweep ?: return emptySet()
        val proven = linkedSetOf<Long>()
        for (row in sweep.rows) {
            // A row with no VLESS step is skipped, and any state other than Ok leaves the node
            // unproven.
            val step = row.step(NodeCarryStep.VlessAPI) ?: continue
            if (step.state == NodeCarryState.Ok) proven.add(row.serverID)
        }
        return proven
    }
}
