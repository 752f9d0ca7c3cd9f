package com.valsalia.android.ui.carry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.core.logic.NodeCarryBar
import com.valsalia.core.logic.NodeCarryCard
import com.valsalia.core.models.NodeCarryRow
import java.time.Instant

/**
 * Name, optional last-seen and age are stacked on the left; the caller's cells fill the rest of
 * the row.
 */
@Composable
private fun ThreeLine(
    label: String,
    seen: ((Instant) -> String)?,
    age: Long?,
    cells: @Composable RowScope.() -> Unit,
) {
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // Merged so a screen reader reads the whole row as one node. The detail text is
    // written relative to the moment it is drawn, so it ticks along.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(GAP),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed width makes the cells of every row start at the same x, so rows line up as
        // columns.
        Column(
            modifier = Modifier.width(NAME_WIDTH),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            if (seen != null) {
                Ticking { now ->
                    Text(
                        text = seen(now),
                        color = dim,
                        fontSize = 11.sp,
                        maxLines = 2,
                    )
                }
            }
            if (age != null) {
                // Tabular figures give every digit the same width, so the duration does not shift
                // sideways as it changes.
                Text(
                    text = NodeCarryCard.duration(age),
                    style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                    color = dim,
                    fontSize = 11.sp,
                )
            }
        }
        cells()
    }
}


/** Every way a node was measured, and how far into each one the sweep has got. */
@Composable
private fun CheckCells(
    scope: RowScope,
    row: NodeCarryRow,
    taking: NodeCarryRow?,
) {
    // The node in use is not measured.
    if (row.isActive) {
        // Returning here draws no bars for this node.
        Quiet(scope, "you are on it \u2014 not measured")
        return
    }

    val cellsCarried = NodeCarryBar.cells(row)
    cellsCarried.forEach { cell ->
        val nodeInFlight = NodeCarryBar.inFlight(cell.way, taking)
        // weight is a RowScope extension, so the passed scope is borrowed here; each cell takes an
        // equal share of the width left after the name column.
        BarCell(cell, nodeInFlight, with(scope) { Modifier.weight(1f) })
    }
}

private val NAME_WIDTH = 88.dp

private val GAP = 6.dp
