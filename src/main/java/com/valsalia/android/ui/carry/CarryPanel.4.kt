package com.valsalia.android.ui.carry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.core.logic.NodeCarryOrder
import com.valsalia.core.logic.NodeCarrySummary
import com.valsalia.core.logic.ProviderGate
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server

/**
 * This network: the measured node-carry sweep for the current network — the header facts,
 * the verdict sentence, the width segments and the per-node matrix.
 */
@Composable
private fun ColumnScope.ThisNetwork(
    reading: CarryReading,
    sweep: NodeCarrySweep?,
    isSweeping: Boolean,
    resolving: Boolean,
    servers: List<Server>,
    byID: Map<Long, Server>,
    sharing: Boolean,
    networkLabel: String?,
    /** Pings by server id (ping sort of the matrix). */
    rtt: Map<Long, Int>,
    state: LazyListState,
    onOpen: (Long) -> Unit
) {
    val bg = MaterialTheme.colorScheme.onSurfaceVariant

    // Header: this network, when it was measured, and how. FlowRow so the facts
    // wrap instead of eliding.
    FlowRow(
        Modifier.fillMaxWidth().testTag("carry-head"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        itemVerticalAlignment = Alignment.CenterVertically
    ) {
        val tokens = buildList {
            // With the fallback label the token list always has a first item, so the separator
            // logic never starts with a dot.
            add(networkLabel ?: "Network")
            // The age is computed from the wall clock at composition and changes only when this
            // recomposes.
            sweep?.let { add("measured ${CarryPanelFacts.ago(it.measuredAt, System.currentTimeMillis())}") }
            // "measuring now" replaces "cached" during a run; "cached" appears only for an
            // existing sweep with no run in progress.
            if (isSweeping) add("measuring now") else if (sweep != null) add("cached")
            if (sharing) add("sharing")
        }
        // A dot goes only between tokens, never before the first one.
        tokens.forEachIndexed { i, t ->
            if (i > 0) Text("·", color = bg, fontSize = 12.sp)
            Text(t, color = bg, fontSize = 12.sp)
        }
    }

    // The verdict sentence.
    sweep?.let { NodeCarrySummary.reasonText(it) }?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, modifier = Modifier.testTag("carry-reason"))
    }

    // The sweep is measured with the fleet probe, so it says nothing about the account.
    Text(
        "Measured with the fleet probe \u2014 this is about the node and the road to it, not your account",
        color = bg, fontSize = 12.sp,
        modifier = Modifier.testTag("carry-fleet-probe")
    )

    // Nodes abreast: label, then the width segments.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Nodes abreast", color = bg, fontSize = 12.sp)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.widthIn(max = 220.dp), contentAlignment = Alignment.TopStart) {
            Segments((1..4).toList(), reading.nodeCarryWidth,
                { i -> i.toString() }, { i -> i.toString() }, reading::chooseWidth)
        }
    }
    // Held note, hidden while a sweep runs.
    reading.nodeCarryHeld?.let {
        // The held note stays in reading during a run and shows again once the sweep ends.
        if (!isSweeping) Text(it, color = ORANGE, fontSize = 12.sp, modifier = Modifier.testTag("carry-held"))
    }
    // Measure-gate note, with a small spinner while the providers resolve.
    ProviderGate.note(resolving, isSweeping)?.let {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 1.5.dp)
            Spacer(Modifier.width(8.dp))
            Text(it, color = bg, fontSize = 12.sp, modifier = Modifier.testTag("carry-provider-note"))
        }
    }

    // Matrix. CarryPanelFacts.drawn picks which sweep's rows are shown, also while sweeping.
    val shown = CarryPanelFacts.drawn(sweep, isSweeping, reading.nodeCarrySweepsByASN, reading.currentASN)
    // The verdict notes and counts below read the current sweep, while the table rows come from
    // shown, which can be a different sweep, so both must be present to draw either.
    if (sweep != null && shown != null) {
        // Why some measured cells were withheld from the carrying set (precedes the table).
        NodeCarrySummary.withheldReason(sweep)?.let {
            Text(CarryWords.withheld(it), color = bg, fontSize = 12.sp, modifier = Modifier.testTag("carry-withheld"))
        }
        // How many rows still have no measured number, against the sweep's total.
        val unfinishedCount = NodeCarrySummary.unfinished(sweep)
        // The unfinished line appears only when at least one row lacks a number; it shows that
        // count against all rows in the sweep.
        if (unfinishedCount > 0) {
            Text(
                CarryWords.unfinished(unfinishedCount, sweep.rows.size),
                color = ORANGE, fontSize = 12.sp,
                modifier = Modifier.testTag("carry-unfinished")
            )
        }

        // Header row (column names).
        TableHeader()

        val flightByID = CarryPanelFacts.flightByID(sweep, isSweeping)
        // Ping-nearest first.
        val rows = NodeCarryOrder.byPing(shown.rows, rtt, servers)

        // weight(1f) gives the list the height left after the notes, and the bottom padding lets
        // the last row scroll clear of the floating bar.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = state,
            contentPadding = PaddingValues(bottom = floatingBarClearance())
        ) {
            items(rows) { node ->
                CarryRow(
                    node = node,
                    server = byID[node.serverID],
                    flightByID = flightByID,
                    onClick = { onOpen(node.serverID) },
                )
            }
        }
    } else {
        // Reached both when no sweep exists and when a sweep exists but drawn returns nothing to
        // show.
        Text("No measurement yet.", color = bg, fontSize = 16.sp, modifier = Modifier.testTag("carry-no-measurement"))
    }
}
