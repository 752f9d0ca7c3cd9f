package com.valsalia.android.ui.carry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.core.logic.OperatorPictureRows

/**
 * The operator panel: one row per server, with an identity column followed by
 * one cell per observable. The view is a pure function of its inputs: the row
 * data comes from [OperatorPictureRows] and the server title and host label
 * from [CarryPanelFacts].
 */

// Horizontal layout constants.
private val NAME_WIDTH = 88.dp
/**
 * Spacing between the name column and each cell, and between cells.
 */
private val GAP = 6.dp

@Composable
fun ServerRow(row: OperatorPictureRows.Row) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            // Merge the row's children into one focusable element so TalkBack
            // does not read each cell separately.
            .semantics(mergeDescendants = true) { }
            .testTag(CarryTags.serverRow(row.id)),
        horizontalArrangement = Arrangement.spacedBy(GAP),
        verticalAlignment = Alignment.Top
    ) {
        // Identity column: name over host label.
        Column(
            modifier = Modifier.width(NAME_WIDTH),
            verticalArrangement = Arrangement.spacedBy(1.dp)
        ) {
            // The title may wrap to two lines before ellipsizing, since the name column's width is
            // fixed.
            Text(
                text = CarryPanelFacts.title(row.server),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // A null host label draws nothing, so the title then stands alone.
            CarryPanelFacts.hostLabel(row.server)?.let { host ->
                Text(
                    text = host,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Each cell gets an equal share of the width left after the fixed name column and gaps;
        // with 3 cells in a 360dp row, (360 − 88 − 3×6) / 3 ≈ 84.7dp each.
        row.cells.forEach { cell -> ServerCell(cell = cell, modifier = Modifier.weight(1f)) }
    }
}
