package com.valsalia.core.logic

import com.valsalia.core.config.trimmingWhitespaces
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarrySweep
import java.time.Instant

/**
 * What the most recent sweep has to show.
 * Latest result only. It does not fall back to an older sweep when the network
 * changes, because a server working on one ISP says nothing about another.
 */
sealed interface WorkingServers {
    /**
     * A sweep on this network is in flight.
     */
    data class Running(
        val network: String,
        val percent: Int,
        val ways: Int,
        val servers: Int,
    ) : WorkingServers

    /**
     * The network is known, but the latest sweep did not run on it.
     */
    data class NotTested(val network: String) : WorkingServers

    /**
     * The latest sweep ran on this network and has finished; its result is
     * combined with what is remembered for this network.
     */
    data class Tested(
        val network: String,
        val ways: Int,
        val servers: Int,
        val at: Instant,
    ) : WorkingServers

    /**
     * The network's ASN is not known yet.
     */
    data object Detecting : WorkingServers

    companion object {
        /**
         * The name, when the ASN has one.
         * Always shown with the number, never instead of it.
         */
        fun networkLabel(asn: Long, name: String?): String {
            // A name that trims to empty gives the number alone: (64500, "Net A") gives "Net A ·
            // AS64500", and (64500, null) gives "AS64500".
            val trimmed = name?.trimmingWhitespaces()
            return if (trimmed.isNullOrEmpty()) "AS$asn" else "$trimmed · AS$asn"
        }

        /**
         * A sweep's result belongs to the network it ran on, so a sweep on
         * another ASN is never shown.
         */
        fun state(
            sweep: NodeCarrySweep?,
            isSweeping: Boolean,
            memory: Map<Long, NodeCarrySweep>,
            asn: Long?,
            providerName: String?,
        ): WorkingServers {
            // Without an ASN, neither the sweep nor memory is looked at.
            if (asn == null) return Detecting
            val network = networkLabel(asn, providerName)
            // A sweep from another ASN reads as NotTested even while it is still running.
            if (sweep == null || sweep.asn != asn) return NotTested(network)
            return when {
                // A running sweep is shown alone, not merged with memory.
                isSweeping -> {
                    val ways = NodeCarrySummary.waysAndServers(sweep)
                    Running(network, ways.percent, ways.ways, ways.servers)
                }
                else -> {
                    // Merge the finished sweep with what is remembered for
                    // this ASN.
                    val at = NodeCarryEvidence.afterThePass(memory[asn], sweep)
                    val ways = NodeCarrySummary.waysAndServers(at)
                    // The time shown is when the sweep started, not when it finished.
                    Tested(network, ways.ways, ways.servers, sweep.startedAt)
                }
            }
        }
    }
}

/**
 * The board's two arithmetic rules after a run: count only the methods that go onto
 * a node, and say how many swept servers are done rather than letting a stale tally
 * read as current.
 */

/// The methods that go onto a node. API and API-VLESS need no node, so they don't
/// count toward "N ways working".
fun NodeCarryBar.Way.isWayOntoTheNode(): Boolean = when (this) {
    // The when lists every Way with no else branch, so a new Way won't compile until it is placed
    // on one side here.
    NodeCarryBar.Way.Awg, NodeCarryBar.Way.Vless, NodeCarryBar.Way.Xhttp,
    NodeCarryBar.Way.Ws, NodeCarryBar.Way.Apigw -> true
    NodeCarryBar.Way.Api, NodeCarryBar.Way.ApiVLESS -> false
}

/// Working ways, servers with a way, how many swept servers are no longer unfinished,
/// and how many servers were swept. Only rows the sweep still holds are counted, and
/// the denominator is the sweep's own swept rows.
fun NodeCarrySummary.waysAndServers(sweep: NodeCarrySweep): NodeCarrySummary.WaysAndServers {
    val onTheNode = NodeCarryBar.Way.entries.filter { it.isWayOntoTheNode() }
    // Rows still marked active are left out of every count below, the denominator included.
    val rows = sweep.rows.filter { !it.isActive }
    // The number of methods working, not the number of servers that have one: each
    // server adds one for every way whose carry reached Ok on it.
    var working = 0
    var found = 0
    for (row in rows) {
        // A way counts at most once per server, even when several of its carries reached Ok. A
        // server with Vless and Ws Ok adds 2 to working and 1 to found.
        val stepsFound = onTheNode.count { way ->
            way.carry.any { row.steps[it]?.state == NodeCarryState.Ok }
        }
        working += stepsFound
        if (stepsFound > 0) found++
    }
    // Rows with no steps were never swept, so they stay out of both finished and the denominator.
    val swept = rows.filter { it.steps.isNotEmpty() }
    val pending = unfinishedIDs(sweep).toSet()
    // With 5 swept rows and 2 of them unfinished, this gives 3 of 5.
    val finished = swept.count { it.serverID !in pending }
    return NodeCarrySummary.WaysAndServers(working, found, finished, swept.size)
}
