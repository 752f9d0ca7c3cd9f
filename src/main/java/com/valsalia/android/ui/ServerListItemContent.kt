/*
 * Builds the row for one server in a lazy list. It combines the row's published word, when there
 * is one, with the view model's reads to settle the marks, transport line and whether the row is
 * selectable or offers connect, then renders ServerRow. Taps go to the view model and the step it
 * returns goes to onStep, while the shared offering state holds the id of the row whose connect
 * button is revealed.
 */
package com.valsalia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.dashboard.FleetRowWord
import com.valsalia.android.ui.home.HomeListState
import com.valsalia.core.models.Server

// Row content for each server in the list.
class ServerListItemContent(
    private val items: List<Server>,
    private val rowWords: Map<Long, FleetRowWord>?,
    private val viewModel: AppViewModel,
    private val onStep: (ConnectStep) -> Unit,
    private val homeList: HomeListState?,
    private val offering: MutableState<Long?>,
) {
    @Composable
    fun items(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws.
        val server = items[index]
        // The row's word, if one is published; without one every mark is the plain read.
        val call = rowWords?.get(server.id)
        // Only a published word can make a row unusable; with no word, unusable is false.
        val unusable = call != null && !call.usable
        val offersConnect = viewModel.offersConnect(server) && !unusable
        val dialable = viewModel.dialable(server)
        // `dialable` is passed on as is; this one also rules out a row whose word is unusable.
        val dialableUsable = dialable && !unusable
        // Plain marks are worked out only when there is no word; otherwise the word's own marks
        // are used below.
        val plain = if (call == null) plainMarks(server, viewModel.transportChoice) else emptyList()
        val displayTransport = cardLine(server, call, plain.map { it.name })
        val marks = call?.marks ?: plain
        val measuring = call != null && call.measuring
        val isHighlighted = isRowSelected(server, viewModel.listSelectedServerID, dialableUsable)
        val isLiveOnCard =
            liveOnCard(
                tunnelState = viewModel.tunnelState,
                target = TunnelTarget.Fleet(serverID = server.id),
            )

        // Because offering holds a single id, at most one row shows its connect button; a tap on
        // the row or on connect clears it before calling the view model.
        ServerRow(
            server = server,
            selectable = dialableUsable,
            selectableInRU = dialable,
            displayTransport = displayTransport,
            marks = marks,
            measuring = measuring,
            isHighlighted = isHighlighted,
            isLiveOnCard = isLiveOnCard,
            pingMemory = viewModel.pingMemory,
            offersConnect = offersConnect,
            showsConnectButton = offersConnect && offering.value == server.id,
            onTapped = {
                offering.value = null
                onStep(viewModel.selectServer(server))
            },
            onConnectRevealRequested = { offering.value = server.id; homeList?.withdrawOffer() },
            onConnectTapped = {
                offering.value = null
                onStep(viewModel.connectTo(server))
            },
            modifier = with(lazyItemScope) { Modifier.animateItem() },
        )
    }
}
