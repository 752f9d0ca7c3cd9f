package com.valsalia.android.ui.carry

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.valsalia.android.ui.settings.PageTopBar
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server

@Composable
fun CarryPage(
    onBack: () -> Unit,
    reading: CarryReading,
    carrySweep: NodeCarrySweep,
    cacheSweep: NodeCarrySweep,
    selectedCarryASN: Long?,
    serversByASN: Map<Long, Server>,
    servers: List<Server>,
    asNames: Map<Long, String>,
    threeViews: ThreeViews,
    operatorPictureAsk: OperatorPictureAsk,
    serverInput: String,
    refreshing: Boolean,
    connected: Boolean,
    showOverlay: Boolean,
    networkName: () -> String,
    onAddServer: (String, String, String) -> Unit,
) {
    // This sits outside the Crossfade, so the chosen view survives opening and closing a node.
    var view by remember { mutableStateOf(CarryView.Network) }
    var selectedNodeASN by remember { mutableStateOf<Long?>(null) }
    // True when the open node was picked in the cache view rather than the network view.
    var nodeFromCache by remember { mutableStateOf(false) }
    // Both list states are hoisted above the Crossfade so each view keeps its scroll position
    // after a node page closes. State remembered inside the list branch would be dropped when that
    // branch leaves.
    val networkListState = rememberLazyListState()
    val cacheListState = rememberLazyListState()
    // Crossfade keys on the open ASN, and null shows the list. Content uses `node` rather than
    // `selectedNodeASN`, so a node page that is fading out keeps showing its own node.
    Crossfade(targetState = selectedNodeASN) { node ->
        if (node != null) {
            // This is registered only while a node is open, so system back closes the node first.
            // On the list, back is not handled here.
            BackHandler { selectedNodeASN = null }
            // A node opened from the cache shows the cache sweep and no held carry.
            CarryNodePage(
                if (nodeFromCache) cacheSweep else carrySweep,
                node,
                serversByASN[node],
                if (nodeFromCache) null else reading.nodeCarryHeld,
                if (nodeFromCache) null else reading::holdCarry,
                threeViews,
            ) { selectedNodeASN = null }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().testTag("carry-page"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PageTopBar(
                    title = "Node Carry",
                    backTag = "carry-back",
                    onBack = onBack,
                    trailing = {
                        Actions(reading)
                    },
                )
                Column(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // View selector: exactly one of the three views is visible at a time.
                    Segments(
                        selectedValue = view,
                        values = CarryView.entries,
                        labelOf = { viewWord(it) },
                        tagOf = { viewTag(it) },
                        onSelect = { view = it },
                    )
                    when (view) {
                        CarryView.Network -> {
                            // `networkName` is a lambda and is only called while the Network view
                            // is shown.
                            val networkCardLabel = CarryPanelFacts.networkLabel(
                                networkName(),
                                reading.currentASName,
                            )
                            ThisNetwork(
                                reading,
                                carrySweep,
                                refreshing,
                                connected,
                                servers,
                                serversByASN,
                                showOverlay,
                                networkCardLabel,
                                asNames,
                                networkListState,
                            ) { id ->
                                nodeFromCache = false
                                // The flag is set together with the ASN because the node page
                                // picks its sweep and held carry from it.
                                selectedNodeASN = id
                            }
                        }
                        CarryView.Cache -> {
                            CacheView(
                                cacheSweep,
                                selectedCarryASN,
                                reading.currentASName,
                                servers,
                                serversByASN,
                                asNames,
                                cacheListState,
                            ) { id ->
                                nodeFromCache = true
                                selectedNodeASN = id
                            }
                        }
                        // The Server view takes no node callback, so no node page opens from it.
                        CarryView.Server -> {
                            ServerView(
                                operatorPictureAsk,
                                serverInput,
                                selectedCarryASN,
                                connected,
                                reading.currentASName,
                                servers,
                                reading.nodeCarrySweepsByASN,
                                asNames,
                                onAddServer,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Label shown for each view in the view selector.
 */
private fun viewWord(view: CarryView): String = when (view) {
    CarryView.Network -> "This network"
    CarryView.Cache -> "Cache"
    CarryView.Server -> "Server"
}

/**
 * Stable testTag per view, one per CarryView case.
 */
private fun viewTag(view: CarryView): String = when (view) {
    CarryView.Network -> "carry-view-network"
    CarryView.Cache -> "carry-view-cache"
    CarryView.Server -> "carry-view-server"
}
