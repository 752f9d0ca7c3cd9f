package com.valsalia.android.ui.carry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.settings.PageTopBar
import com.valsalia.core.logic.NodeCarryCard
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server

// The node page: top bar, held reason, identity line, table, card and three views for one node.
@Composable
private fun CarryNodePage(
    sweep: NodeCarrySweep?,
    serverID: Long,
    server: Server?,
    heldReason: String?,
    onRecheck: ((Long) -> Unit)?,
    three: ThreeViews,
    onBack: () -> Unit,
) {
    // The row is looked up by serverID on every recomposition. It is null both when there is no
    // sweep yet and when no row matches, and a null row hides the recheck button and the node
    // details.
    val row = sweep?.rows?.firstOrNull { it.serverID == serverID }
    Column(modifier = Modifier.fillMaxSize().testTag("carry-node-page")) {
        // The title falls back from the row's page title to the server's place name, then its
        // name, then an empty string.
        PageTopBar(
            row?.let { CarryPanelFacts.pageTitle(it, server) } ?: server?.placeName ?: server?.name ?: "",
            "carry-node-back",
            onBack,
        ) {
            // A recheck is offered only for a node that is not active.
            if (onRecheck != null && row != null && !row.isActive) {
                // The click lambda is remembered per onRecheck and row, so it is rebuilt when
                // either changes.
                IconButton(
                    onClick = remember(onRecheck, row) { { onRecheck(row.serverID) } },
                    modifier = Modifier.testTag("carry-recheck"),
                ) {
                    Icon(Icons.Filled.Refresh, contentDescription = null)
                }
            }
        }
        // Only this column scrolls, so the top bar stays fixed. The extra bottom padding comes
        // from floatingBarClearance().
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .padding(bottom = floatingBarClearance()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The held reason is shown whether or not a row was found.
            if (heldReason != null) {
                Text(
                    heldReason,
                    modifier = Modifier.testTag("carry-held"),
                    color = ORANGE,
                    fontSize = 12.sp,
                )
            }
            if (row != null) {
                Text(
                    NodeCarryCard.identityLine(row, server),
                    modifier = Modifier.testTag("carry-identity"),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                TableRow(row, server, null, null)
                CardView(row, server)
                Spacer(Modifier.height(4.dp))
                ThreeView(three, row.serverID)
            } else {
                // This shows for a null sweep as well, not only after the node has left the rows.
                Text(
                    "This node is no longer in the list.",
                    modifier = Modifier.testTag("carry-node-gone"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp,
                )
            }
        }
    }
}
