/*
 * Draws one resources-list row per index. It takes the PageRow at that index and builds the direct
 * cell with SitesWords.cell. Only in two-column mode does it also build a VPN cell with
 * SitesWords.vpnCell. PageRowLine then lays out the label, the direct cell and the optional VPN
 * cell. It replaces the row's semantics with the single description from ResourceRowSemantics. A
 * null VPN cell means single-column, both for what is drawn and for what is spoken.
 */
package com.valsalia.android.ui.sites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Item content of the resources list: one row per target with its direct cell and,
// when two columns are shown, the VPN cell after it. Single column: direct only.
class ResourceRowItem(
    private val items: List<PageRow>,
    private val twoColumns: Boolean,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val row = items[index]
        val cell = SitesWords.cell(row.direct)
        val vpn = if (twoColumns) {
            // A row without a VPN result still gets a second cell, a dash with no verdict, so the
            // two columns stay aligned.
            row.vpn?.let { SitesWords.vpnCell(it) } ?: SitesWords.Cell(null, SitesWords.DASH)
        } else {
            // A null cell here makes PageRowLine skip the VPN cell and ResourceRowSemantics speak
            // only the without-VPN part.
            null
        }
        PageRowLine(row, cell, vpn)
    }

    @Composable
    private fun PageRowLine(row: PageRow, cell: SitesWords.Cell, vpn: SitesWords.Cell?) {
        Row(
            // The row is read as a single node with one description for all its cells.
            modifier = Modifier
                .fillMaxWidth()
                .testTag(SitesTags.row(row.target.targetID))
                .clearAndSetSemantics(remember(vpn, row, cell) { ResourceRowSemantics(vpn, row, cell) })
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label whatever width the cells leave, and long labels are cut
            // to one line with an ellipsis.
            Text(
                text = row.target.label,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            // Tags built from targetID let a test find each target's cells on their own.
            Cell(cell, SitesTags.cell(row.target.targetID))
            if (vpn != null) {
                Spacer(Modifier.width(COLUMN_GAP))
                Cell(vpn, SitesTags.vpnCell(row.target.targetID))
            }
        }
    }
}
