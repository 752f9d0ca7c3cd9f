package com.valsalia.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.ui.theme.ZrSwitch

/**
 * The diagnostics section shows two model-backed toggles and a footnote explaining them.
 */
@Composable
private fun Diagnostics(model: HomeNodesModel) {
    Column(
        // The whole section is merged into one semantics node.
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("home-diagnostics"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SectionHeader("Diagnostics")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight takes up the leftover width, which pushes the switch to the row's end
            // whatever the label's length.
            Text("Always through the relay", fontSize = 16.sp, modifier = Modifier.weight(1f))
            // The switch only shows model.relayOnly and reports changes through the model
            // callback, so its position changes only once the model updates that value.
            ZrSwitch(model.relayOnly, model::onRelayOnlyChanged,
                Modifier.testTag("home-relay-only"))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The port number appears as literal text here and in the footnote, so both must be
            // kept in step with the port the model actually tries.
            Text("Test: fallback relay port (3478)", fontSize = 16.sp, modifier = Modifier.weight(1f))
            ZrSwitch(model.tryRelayPort3478, model::onTryRelayPort3478Changed,
                Modifier.testTag("home-relay-port-3478"))
        }
        Footnote(
            "Connections to a home node go through the relay even when a direct path could be punched.\n\n" +
                "This is how the relay path itself is exercised: on an ordinary network it never runs, and the first to see it broken would be whoever's direct path did not open.\n\n" +
                "Slower than the direct path, and takes effect on the next connection. Only for nodes found by their note: a node with a fixed address has no fork — it is always dialled directly. The node learns of this honestly, by a separate request — this device's NAT kind is not forged.\n\n" +
                "\"Fallback port\" is a temporary test lever: if the relay is silent on the port from the note, the same attempt is repeated on port 3478 of the same address, and the log says which one answered. That substitutes a port the note never named; the lever goes away once the node starts naming fallback ports itself.",
        )
    }
}
