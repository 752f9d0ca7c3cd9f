package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarrySweep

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
