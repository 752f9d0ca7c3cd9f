package com.valsalia.android.ui.carry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.core.logic.NodeCarryCacheFacts
import com.valsalia.core.logic.OperatorPictureRows
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.OperatorPicture
import com.valsalia.core.models.Server

/**
 * The server cells of one carry row: the picture's table cells when there are any,
 * otherwise a quiet line telling why there is nothing to show yet.
 */
@Composable
private fun RowScope.ServerCells(
    picture: OperatorPicture?,
    failure: String?,
    networkKnown: Boolean,
    serverID: Long,
) {
    if (picture != null) {
        val cells = OperatorPictureRows.tableCells(picture, serverID)
        if (cells != null) {
            // Each cell gets an equal share of the row's width.
            for (cell in cells) ServerCell(cell, Modifier.weight(1f))
        } else {
            // Null cells means a picture exists but nobody measured this node yet.
            Quiet(CarryWords.nobodyMeasuredNode(picture.asn, picture.days))
        }
        // A picture wins over a failure: once one exists, any earlier failure text is no longer
        // shown.
        return
    }
    // The return keeps the spinner below from showing next to the failure text.
    failure?.let { Quiet(it); return }
    if (!networkKnown) {
        Quiet("The network is not known yet.")
    } else {
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 1.5.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Asking the server…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun RowScope.Quiet(text: String) {
    Text(
        text = text,
        modifier = Modifier.weight(1f).padding(top = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
}

/**
 * The provider's remembered rows: a note while the network is unknown or nothing
 * is remembered yet, otherwise a header and the scrolling list of rows.
 */
@Composable
private fun ColumnScope.CacheView(
    memory: NodeCarrySweep?,
    currentASN: Long?,
    providerName: String?,
    servers: List<Server>,
    byID: Map<Long, Server>,
    rtt: Map<Long, Int>,
    cacheList: LazyListState,
    onOpen: (Long) -> Unit,
) {
    val rows = memory?.let { NodeCarryCacheFacts.rows(it) } ?: emptyList()
    // The unknown network is checked first, so remembered rows stay hidden until the provider is
    // known.
    if (currentASN == null) {
        Note(
            "Finding out which network this is",
            "The memory is kept per provider, and this one is not known yet.",
            true,
        )
    } else if (memory != null && rows.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The age is recomputed on each tick, so it keeps counting up without a new memory.
            Ticking { now ->
                Text(
                    text = CarryWords.cacheAge(memory, now),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            Text(
                text = CarryWords.cacheAbout(CarryWords.providerLabel(currentASN, providerName)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        TableHeader()
        // The bottom padding leaves room for the floating bar so the last row can scroll clear of
        // it.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = cacheList,
            contentPadding = PaddingValues(bottom = floatingBarClearance()),
        ) {
            // Rows are keyed by carriedAsn so each row keeps its place and state across updates.
            // Compose rejects duplicate keys, so carriedAsn must be unique among the rows.
            items(items = rows, key = { it.carriedAsn }) { row ->
                CarryRow(row, servers, byID, rtt[row.carriedAsn]) { onOpen(row.carriedAsn) }
            }
        }
    } else {
        // This is reached when there is no memory or it yields no rows.
        Note(
            "Nothing remembered on this network",
            "The first check here fills this: every node's last answer on this provider, kept from check to check.",
        )
    }
}
