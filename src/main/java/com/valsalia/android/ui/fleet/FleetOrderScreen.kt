/*
 * Shows the ranked list of (server, road) lines from an AiModeModel.Order, one numbered row per
 * line. FleetOrderScreen first builds lookups from server id to flag and to place, then draws a
 * top bar, the order's heading, an empty-state note, the rows and, only when the order is not
 * live, a closing note. Each OrderRow looks up its server's flag and place by serverID and builds
 * its second line from orderRoad, which joins the protocol's display name with " · a new port"
 * when the row uses a new local port. The row ends with a badge chosen by the line's mark.
 */
package com.valsalia.android.ui.fleet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.components.RoundFlag
import com.valsalia.android.ui.settings.PageTopBar
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.core.logic.ConnectionDetails
import com.valsalia.core.logic.FleetAttemptTable
import com.valsalia.core.logic.FleetOrder
import com.valsalia.core.models.Server

/**
 * The order, one (server, road) line a row.
 */
@Composable
fun FleetOrderScreen(order: AiModeModel.Order, servers: List<Server>, onBack: () -> Unit) {
    // The first server seen for an id wins and later entries with the same id are skipped. A
    // server with neither city nor country maps to an empty string rather than being absent.
    val flags = LinkedHashMap<Long, String>()
    val places = LinkedHashMap<Long, String>()
    for (s in servers) {
        if (s.id !in flags) flags[s.id] = s.countryFlag.orEmpty()
        if (s.id !in places) places[s.id] = s.city ?: s.country ?: ""
    }

    Column(
        Modifier
            .fillMaxSize()
            .testTag("ai-order-page"),
    ) {
        PageTopBar(title = "Order", backTag = "ai-order-back", onBack = onBack)

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = floatingBarClearance()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                order.heading,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                modifier = Modifier.testTag("ai-order-heading"),
            )
            if (order.lines.isEmpty()) {
                Text(
                    "No node is known to carry on this network yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    modifier = Modifier.testTag("ai-order-empty"),
                )
            }
            // Numbering is 1-based, so index 0 becomes row "1". The same number also feeds the row
            // and mark test tags.
            order.lines.forEachIndexed { i, line ->
                OrderRow(i + 1, line, flags, places)
            }
            // The closing note appears only for an order that is not live.
            if (!order.live) {
                Text(
                    "The order the next press will take.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .testTag("ai-order-footer"),
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun OrderRow(
    n: Int,
    line: FleetOrder.Line,
    flags: Map<Long, String>,
    places: Map<Long, String>,
) {
    val palette = TilePalette.current
    // A silent line dims its node name and strikes it through, and its badge reads "silent".
    val silent = line.mark == FleetOrder.Mark.Silent

    // The padding comes after clip and background, so the rounded surface covers the padded area.
    // Merging descendants lets accessibility read the whole row as one item.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .semantics(mergeDescendants = true) {}
            .testTag(AiTags.orderRow(n))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 24dp width, end alignment and tabular figures keep the digits right-aligned,
        // so "9" and "10" line up on their last digit.
        Text(
            "$n",
            color = palette.tertiary,
            fontSize = 15.sp,
            textAlign = TextAlign.End,
            modifier = Modifier.width(24.dp),
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
        Spacer(Modifier.width(10.dp))
        // A server id with no flag entry passes an empty string to RoundFlag.
        RoundFlag(flags[line.row.serverID].orEmpty(), 22.dp)
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives this column all width left after the number, flag and badge, which pushes
        // the badge to the right edge.
        Column(Modifier.weight(1f)) {
            Text(
                line.row.node,
                color = if (silent) palette.tertiary else MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textDecoration = if (silent) TextDecoration.LineThrough else null,
            )
            val road = orderRoad(line.row.row)
            // A place of "Oslo" gives the suffix " · Oslo". An id missing from places gives no
            // suffix. A place stored as an empty string still gives " · ".
            val suffix = places[line.row.serverID]?.let { " · $it" }.orEmpty()
            Text(
                "$road$suffix",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        // Now draws a filled pill and Silent draws plain dimmed text, and both carry the
        // orderMark(n) tag. Pending draws nothing, so its row has no mark tag.
        when (line.mark) {
            FleetOrder.Mark.Now ->
                Text(
                    "now",
                    color = palette.onPill,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary)
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                        .testTag(AiTags.orderMark(n)),
                )
            FleetOrder.Mark.Silent ->
                Text(
                    "silent",
                    color = palette.tertiary,
                    fontSize = 13.sp,
                    modifier = Modifier.testTag(AiTags.orderMark(n)),
                )
            FleetOrder.Mark.Pending -> Unit
        }
    }
}

/** The road a row labels itself with. */
fun orderRoad(r: FleetAttemptTable.Row): String =
    ConnectionDetails.name(r.protocolName) +
        if (r.newLocalPort) " · a new port" else ""
