package com.valsalia.android.ui.carry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.opacity
import com.valsalia.core.logic.NodeCarryBar
import java.util.HashSet

// The fixed width of the leave cell so every column lines up, and the gap between cells.
private val NAME_WIDTH = 88.dp
private val GAP = 6.dp

/**
 * One carry capability dot: a themed colour, optionally hollow (ring only).
 */
@Composable
private fun AssistDot(colour: Color, hollow: Boolean) {
    // Both variants share the 15 dp size, so a hollow dot takes the same space as a filled one and
    // the columns stay aligned.
    if (hollow) {
        Box(
            modifier = Modifier
                .size(15.dp)
                .border(width = 1.5.dp, color = colour, shape = CircleShape),
        )
    } else {
        Box(
            modifier = Modifier
                .size(15.dp)
                .background(color = colour, shape = CircleShape),
        )
    }
}

/**
 * Request footer: an optional one-line summary, the optional config, evidence and custom lines, and the
 * minimum-request caveat line.
 */
@Composable
private fun RequestFooter(width: RequestWidth?, minimumRequest: String, customLabel: String?, explanation: NodeCarryBar.RequestExplanation?, configLabel: String?, grey: Color) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // A null explanation and a null summary are treated the same: no summary line.
        val summary = explanation?.summary
        if (summary != null) {
            Text(
                text = summary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
        // Names the configuration that drove the requests.
        if (configLabel != null) {
            Text(
                text = configLabel,
                color = grey,
                fontSize = 11.sp,
            )
        }
        // Measured evidence, shown only when there is any.
        if (width != null && width.evidence.isNotEmpty()) {
            Text(
                text = width.evidence,
                color = grey,
                fontSize = 11.sp,
            )
        }
        // Custom label as full-width body copy.
        if (customLabel != null) {
            Text(
                text = customLabel,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
            )
        }
        // Always shown, even when every optional line above is absent.
        Text(
            text = minimumRequest,
            color = MaterialTheme.colorScheme.onSurfaceVariant.opacity(0.7f),
            fontSize = 11.sp,
        )
    }
}

/**
 * Shared header: group names above their columns and column names beneath, each row starting with a
 * spacer of the name width so the columns line up with the cells below.
 */
@Composable
private fun TableHeader() {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The first way of each group carries the group name.
    val groupStarts = HashSet<NodeCarryBar.Way>()
    var last: String? = null
    // Marks the first way of each run of equal group names. This relies on the ways of one group
    // being adjacent in entries order; a group that reappears later gets a second label. Because
    // last starts as null, the first entry always starts a group.
    for (w in NodeCarryBar.Way.entries) { if (w.group != last) groupStarts.add(w); last = w.group }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            // One announcement for the table, not a stream of bare column abbreviations.
            .clearAndSetSemantics { },
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // Row 1: group names above the first column of each group.
        Row(horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
            // Must match the leave cell's width below, with the same GAP and equal weights in both
            // rows, or header and cells drift apart.
            Spacer(Modifier.width(NAME_WIDTH))
            // Every way gets a weighted Box, even without a label, so each group name sits over
            // its own column. Skipping empty boxes would shift the labels left.
            NodeCarryBar.Way.entries.forEach { way ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (way in groupStarts) {
                        // Unclipped, no wrap: the short group names are intended to always fit.
                        Text(
                            text = way.group,
                            color = muted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Visible,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // Row 2: name-width spacer, then one column name per way.
        Row(horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
            // Same spacer and weights as row 1, so each column name sits under its group label.
            Spacer(Modifier.width(NAME_WIDTH))
            NodeCarryBar.Way.entries.forEach { way ->
                Text(
                    text = way.column,
                    modifier = Modifier.weight(1f),
                    color = muted.opacity(0.75f),
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
