package com.valsalia.android.ui.carry

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.core.logic.NodeCarryBar
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.Server

private val GAP = 6.dp

@Composable
internal fun TableRow(row: NodeCarryRow, server: Server?, live: NodeCarryRow?, onClick: (() -> Unit)?) {
    // A null onClick leaves the row without the clickable modifier, so it gets no ripple and no
    // click semantics.
    val rowModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // The outer Box lets the in-flight outline be sized from the Row without taking part in the
    // Row's layout.
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(rowModifier)
                .testTag(CarryTags.row(row.serverID))
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(GAP),
            verticalAlignment = Alignment.Top,
        ) {
            NameColumn(row = row, server = server)
            // The active server gets a note in place of bar cells, so no cells or cell test tags
            // exist for it.
            if (row.isActive) {
                Text(
                    text = "you are on it \u2014 not measured",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f).padding(top = 2.dp),
                )
            } else {
                // Each cell has weight 1f, so the cells split the width left after the name column
                // equally.
                for (cell in NodeCarryBar.cells(row)) {
                    BarCell(
                        cell,
                        NodeCarryBar.inFlight(cell.way, live),
                        modifier = Modifier
                            .weight(1f)
                            .testTag(CarryTags.cell(row.serverID, cell.way)),
                    )
                }
            }
        }
        // One outline over the whole row while its measurement is in flight.
        if (live != null && live.isMeasuring) {
            // matchParentSize takes the Row's measured size without enlarging the Box, and being
            // drawn after the Row puts the outline on top.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(
                        BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)),
                        RoundedCornerShape(8.dp),
                    ),
            )
        }
    }
}
