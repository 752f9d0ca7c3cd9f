/*
 * Renders a one-line cache summary for a node carry sweep and adds sorted node rows to a lazy
 * list. The summary puts the measured line and the sweep's age against the caller's now on the
 * left, with the carry line on the right. The list part orders rows through NodeCarryOrder.byPing,
 * then emits one CacheNodeRow per row. The two functions share no state, because every input comes
 * from the caller.
 */
package com.valsalia.android.ui.carry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.settings.RelativeAge
import com.valsalia.core.logic.NodeCarryCacheFacts
import com.valsalia.core.logic.NodeCarryOrder
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarrySweep
import java.time.Instant

/**
 * The age text is derived from sweep.startedAt and the passed now, so it changes only when the
 * caller supplies a new now.
 */
@Composable
private fun cacheRowContent(sweep: NodeCarrySweep, now: Instant) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        // Weight with fill set to false lets the head take only the width it needs, then shrink
        // and ellipsize once space runs out.
        Text(
            CarryWords.cacheHead(NodeCarryCacheFacts.measuredLine(sweep), RelativeAge.text(sweep.startedAt, now)),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.weight(1f, fill = false).testTag("carry-cache-head"),
        )
        // The spacer keeps a minimum gap; the arrangement places the leftover width before the carry
        // line, which pins it to the row's end when the head is short.
        Spacer(Modifier.width(8.dp))
        // Being unweighted, the carry line is measured first at full width, so it is never
        // truncated.
        Text(
            NodeCarryCacheFacts.carryLine(sweep),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            // Tabular figures keep the numbers aligned.
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/**
 * Declared on LazyListScope so it can be called inside a lazy list builder.
 */
private fun LazyListScope.cacheListContent(
    rows: List<NodeCarryRow>,
    pings: Map<String, Long>,
    order: List<String>,
    labels: Map<String, String>,
    onClick: (NodeCarryRow) -> Unit,
) {
    // The sort runs again whenever this content is rebuilt.
    val sorted = NodeCarryOrder.byPing(rows, pings, order)
    // Lazy lists require distinct keys, so each serverID must be unique in rows.
    items(
        sorted,
        // Stable key: resort permutes rows, but the key follows the row.
        key = { it.serverID },
    ) { row ->
        CacheNodeRow(row = row, labels = labels, onClick = onClick)
    }
}
