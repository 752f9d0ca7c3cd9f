package com.valsalia.android.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.components.NODE_LIVE_GREEN
import com.valsalia.android.ui.components.NodeCard
import com.valsalia.android.ui.components.NodeCardMark
import com.valsalia.core.logic.HomeNodeReading
import com.valsalia.core.models.HomeCarriage
import com.valsalia.core.models.HomeNode
import java.time.Instant

/**
 * A home node's row in the Servers list. A tap on a node that can connect picks it and offers the
 * connect, which the row's Connect button then makes; a locked node's tap, or its lock, opens the
 * password sheet of [BetaHomeNodesUi.ListOverlays].
 */
@Composable
internal fun HomeListRow(list: BetaHomeList, node: HomeNode, modifier: Modifier = Modifier) {
    val viewModel = list.viewModel
    val model = list.model ?: return
    val live = viewModel.shownHome?.let { it.live && it.nodeID == node.id } == true
    val selected = model.selectedNodeID == node.id
    val now = Instant.now()
    // How the session reaches the node is known only while it is up on it.
    val carriage = (viewModel.tunnelState as? TunnelState.Connected)?.home?.takeIf { live }?.let { HomeCarriage(it.carriedBy) }
    val carried = model.carriedInternet[node.id]
    val reading = model.status[node.id]
    val unlock = { list.unlocking = node.id }
    NodeCard(
        live,
        selected,
        modifier.fillMaxWidth().testTag(HomeTags.row(node)),
        Modifier
            .clickable {
                when {
                    node.locked -> unlock()
                    model.canConnect(node) -> {
                        viewModel.pickHomeNode(node)
                        list.offer(node.id)
                    }
                }
            }
            .semantics { contentDescription = HomeWords.spoken(node, carried, live, selected) },
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                node.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            HomeWords.caption(carriage, carried, reading, now)?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
            }
        }
        if (node.locked) {
            Glyph(
                R.drawable.ic_ms_lock_fill,
                HomeWords.NEEDS_A_PASSWORD,
                Modifier.size(18.dp).clickable(onClick = unlock).testTag(HomeTags.lock(node)),
                MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (list.offering == node.id) {
            Button(
                onClick = {
                    list.withdrawOffer()
                    list.onStep(viewModel.onConnectClicked())
                },
                modifier = Modifier.testTag(HomeTags.connectOffer(node)),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            ) { Text(HomeWords.CONNECT) }
        } else {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Verdict(reading, now, HomeTags.verdict(node))
                NodeCardMark(live, selected, Modifier.testTag(if (live) HomeTags.live(node) else HomeTags.selected(node)))
            }
        }
    }
}

/** The reading's verdict word ([HomeWords.verdict]): live in green, dead in the error colour. */
@Composable
internal fun Verdict(reading: HomeNodeReading?, now: Instant, tag: String) {
    val word = HomeWords.verdict(reading, now)
    Text(
        word,
        Modifier.testTag(tag),
        color = when (word) {
            HomeWords.LIVE -> NODE_LIVE_GREEN
            HomeWords.DEAD -> MaterialTheme.colorScheme.error
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        },
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
