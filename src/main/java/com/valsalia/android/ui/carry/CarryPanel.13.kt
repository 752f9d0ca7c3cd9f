/*
 * Renders a comparison panel for one node, showing three sources side by side: this phone's last
 * sweep, the cached row for the current network, and the server's picture for the operator.
 * ThreeView picks this node's row out of the sweep and out of memory by serverID. It then builds a
 * header, a table header and three ThreeLine rows, each with a label, an optional caption lambda
 * that is given the current Instant, a time value and its metric cells. A LaunchedEffect asks the
 * model for the server picture once the ASN and country are known. The server row reads the
 * model's picture and failure, so it shows placeholders until an answer or a failure is present.
 */
package com.valsalia.android.ui.carry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.opacity
import com.valsalia.core.logic.NodeCarryCard
import com.valsalia.core.logic.NodeCarryNodeThree
import com.valsalia.core.models.NodeCarrySweep
import java.time.Instant

/**
 * Maps a card status to its display colour. Passed, Failed and OurFault get fixed colours,
 * Measuring takes the theme primary, and the five states without an outcome share the muted
 * onSurfaceVariant. It is composable only because it reads MaterialTheme.
 */
@Composable
private fun statusColour(status: NodeCarryCard.Status): Color = when (status) {
    NodeCarryCard.Status.Passed -> GREEN
    NodeCarryCard.Status.Failed -> RED
    NodeCarryCard.Status.OurFault -> YELLOW
    NodeCarryCard.Status.Measuring -> MaterialTheme.colorScheme.primary
    NodeCarryCard.Status.Waiting, NodeCarryCard.Status.Withheld,
    NodeCarryCard.Status.Skipped, NodeCarryCard.Status.NoSuchDoor,
    NodeCarryCard.Status.NotReached -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Three views of the one node - live check, cache, server result.
 */
@Composable
private fun ThreeView(views: ThreeViews, serverID: Long) {
    val currentASN = views.currentASN
    val country = views.country
    // Ask the server about this node once the network's ASN and country are known.
    LaunchedEffect(currentASN, country) {
        // The effect is keyed on both values, so a change to either restarts it and asks again.
        // While either one is null, nothing is requested.
        if (currentASN != null && country != null) views.model.ask(country, currentASN, false, views.question)
    }

    // Takes the first row whose serverID matches. This is null when there is no sweep or the node
    // is absent from it, and every cell below then falls back to muted or placeholder output.
    val mine = views.pass?.rows?.firstOrNull { it.serverID == serverID }
    val remembered = views.memory?.rows?.firstOrNull { it.serverID == serverID }
    // Read at composition time and used only by the server row. Failure matters only while picture
    // is null.
    val picture = views.model.picture
    val failure = views.model.failure

    Column(
        Modifier.fillMaxWidth().testTag("carry-three"),
        verticalArrangement = Arrangement.Top,
    ) {
        Column(
            Modifier.padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "This node in all three views",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Your last check, what this phone remembers of the node on this " +
                    "network, and what everybody on the operator got.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        TableHeader()

        // This network: the last check THIS phone ran.
        ThreeLine(
            "This network",
            views.pass?.let { sweep -> { now: Instant -> NodeCarryFormat.txt(sweep, now) } },
            NodeCarryNodeThree.time(mine),
        ) {
            Metric(NodeCarryFormat.latency(mine?.latencyMeanMs))
            Metric(NodeCarryFormat.loss(mine?.lossRatio))
            // Unlike the cache row, the score colour here comes from the freshness of the sweep's
            // start time, not from the score value.
            Text(
                NodeCarryFormat.score(mine?.score),
                Modifier.weight(1f),
                textAlign = TextAlign.End,
                color = if (mine == null) ValsaLiaTokens.muted
                else ageColour(ValsaLiaTokens.freshness(views.pass?.startedAt)),
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            // Both arguments come from the same sweep and may be null when no check has run.
            FreshnessPill(views.pass?.startedAt, NodeCarryCache.stale(views.pass))
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.opacity(0.35f))

        // Cache: what this phone remembers of the node on THIS network.
        ThreeLine(
            "Cache",
            currentASN?.let { asn ->
                { now: Instant ->
                    "${NodeCarryCache.signalLabel(asn)} · " +
                        ValsaLiaTokens.freshnessLabel(now.epochSecond - NodeCarryCache.ageSeconds(asn))
                }
            },
            NodeCarryNodeThree.cacheTime(remembered, views.pass, serverID, currentASN),
        ) {
            // The caption lambda above is built only when the ASN is known; otherwise the row gets
            // a null caption. The cells here read the remembered row, not this phone's last sweep.
            Metric(NodeCarryFormat.latency(remembered?.latencyMeanMs))
            Metric(NodeCarryFormat.loss(remembered?.lossRatio))
            Text(
                NodeCarryFormat.score(remembered?.score),
                Modifier.weight(1f),
                textAlign = TextAlign.End,
                color = if (remembered == null) ValsaLiaTokens.muted
                else ValsaLiaTokens.score(remembered.score),
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                when {
                    // The order matters: an unknown ASN shows a dash even if a remembered row
                    // exists.
                    currentASN == null -> "–"
                    // With the ASN known but no remembered row, the column says "unknown" instead
                    // of a verdict.
                    remembered == null -> "unknown"
                    else -> ValsaLiaTokens.verdict(
                        remembered.result,
                        remembered.sample,
                        NodeCarryCache.ageSeconds(currentASN),
                    )
                },
                Modifier.width(56.dp),
                textAlign = TextAlign.End, color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.opacity(0.35f))

        // Server: other nodes' results.
        ThreeLine(
            "Server",
            picture?.let { p ->
                { now: Instant -> "${NodeCarrySweep.pluralise(p.nodesMeasured, "node", "nodes")} · now ${now}" }
            },
            null,
        ) {
            // Unlike the two rows above, this row has no latency or loss cells and passes null for
            // its time value.
            Text(
                when {
                    // A failure is shown only when there is no picture. If both picture and
                    // failure exist, the picture wins.
                    picture == null && failure != null -> "not reachable"
                    picture == null -> "–"
                    // The thin-sample check comes before typicalScore, so a thin picture never
                    // shows a typical number. A non-thin picture with a null typicalScore shows a
                    // dash.
                    picture.thinSample -> "thin sample"
                    else -> picture.typicalScore?.let { "typical ${NodeCarryFormat.dec(it)}" } ?: "–"
                },
                Modifier.weight(1f),
                color = if (picture == null) ValsaLiaTokens.dim
                else ValsaLiaTokens.score(picture.typicalScore),
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            // The ASN check comes first, so a missing ASN shows a dash even when a picture exists.
            // A thin sample passes a null verdict, and nodesMeasured stands in for the sample
            // size.
            Text(
                when {
                    currentASN == null -> "–"
                    // The age passed below is the cache age for the current ASN, not any age of
                    // the server picture.
                    picture == null -> "unknown"
                    else -> ValsaLiaTokens.verdict(
                        if (picture.thinSample) null else picture.verdict,
                        picture.nodesMeasured,
                        NodeCarryCache.ageSeconds(currentASN),
                    )
                },
                Modifier.width(56.dp),
                textAlign = TextAlign.End, color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
