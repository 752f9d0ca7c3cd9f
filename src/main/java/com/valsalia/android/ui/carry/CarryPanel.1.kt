/*
 * Shows the Carry page as two switchable views over one CarryReading: the current-network carry
 * and the sweep view. Both sit inside a ScreenMoves transition keyed on the opened node. The view,
 * the opened node and a motion flag live in saveable state. The pings given to the ranking are
 * captured once per sweep start, and the ranking compares that snapshot with the live map on every
 * recomposition. Changing the view replays a fade on the content, and a long press on the tab row
 * scrolls whichever list is focused back to its first item.
 */
package com.valsalia.android.ui.carry

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.valsalia.android.ui.motion.ScreenMoves
import com.valsalia.core.logic.NodeCarryCacheFacts
import com.valsalia.core.logic.NodeCarryOrder
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.OperatorPicture
import com.valsalia.core.models.Server

private const val WIDTH_MAX = 4
private val NAME_WIDTH = 88.dp
private val GAP = 6.dp
private val BAR_HEIGHT = 6.dp
private val CAPSULE = RoundedCornerShape(50)

/** The Carry page: two views over the same cached sweeps, the current-network
 *  carry and the sweep view. Each view keeps its own scroll position. */
@Composable
fun CarryPage(
    carry: CarryReading,
    servers: List<Server>,
    sharing: Boolean,
    pings: Map<Long, Int>,
    networkKind: () -> String,
    question: (suspend (prompt: String, maxWaitMs: Long) -> OperatorPicture?)?,
    onBack: () -> Unit,
) {
    // Remembered without a key and without saving, so it lasts as long as this composition but is
    // rebuilt from scratch after process death, while the saveable selections below come back.
    val ask = androidx.compose.runtime.remember { OperatorPictureAsk() }
    // Persisted selections: the view and the opened node survive
    // recomposition, rotation, and process death.
    var view by rememberSaveable { mutableStateOf(CarryView.Network) }
    // Null means no node is open. This value is the key ScreenMoves animates on.
    var openAsn by rememberSaveable { mutableStateOf<Long?>(null) }
    var reduceMotion by rememberSaveable { mutableStateOf(false) }
    val showing = carry.nodeCarrySweep
    val sweepDistance = carry.carryPassShowing
    val here = carry.currentASN
    val resolving = carry.providerResolving
    val country = carry.currentCountry
    // The pings are frozen per sweep, keyed on the sweep's startedAt rather
    // than on the pings map itself; the ranking compares them with the live map.
    val pingsKey = showing?.startedAt
    // Worked example: a sweep that started at T1 captures the map as it is at that moment. Later
    // ping updates change only the live map, and a new sweep at T2 captures again. While no sweep
    // is showing the key is null, so the map captured first stays until a sweep appears.
    val frozenPings = androidx.compose.runtime.remember(pingsKey) { pings }
    // Not remembered, so the ranking is recomputed on every recomposition from the snapshot and
    // the current map.
    val samePassRanks = NodeCarryOrder.orderingRTT(frozenPings, pings)
    // Rebuilt only when the servers list changes. With duplicate ids, associateBy keeps the last
    // server for that id.
    val byId = androidx.compose.runtime.remember(servers) { servers.associateBy { it.id } }
    // The remembered sweep for the current network's ASN. The ASN itself may be null here.
    val memorySweep = NodeCarryCacheFacts.memory(carry.nodeCarrySweepsByASN, here)

    // Bundles what the node-level three views need: the picture asker, the showing sweep and
    // whether it is running, the remembered sweep, and the network's ASN and country.
    val views = ThreeViews(
        ask = ask,
        showing = showing,
        sweepDistance = sweepDistance,
        memorySweep = memorySweep,
        here = here,
        country = country,
        question = question,
    )
    // Both list states are created above ScreenMoves, so each view's scroll position survives a
    // page move.
    val networkListState = androidx.compose.foundation.lazy.rememberLazyListState()
    val sweepListState = androidx.compose.foundation.lazy.rememberLazyListState()
    // ScreenMoves animates between pages keyed on the opened node.
    ScreenMoves(
        openAsn,
        ::compareValues,
        Modifier.fillMaxSize(),
    ) { shownAsn ->
            Column(Modifier.fillMaxSize().background(SurfaceDefault)) {
            // Starts at 1, so the first appearance is not faded in.
            val viewFade = androidx.compose.runtime.remember { androidx.compose.animation.core.Animatable(1f) }
            // Holds the last view that was faded to. It is compared with the current view to tell
            // a real change from the effect's first launch.
            val fadedView = androidx.compose.runtime.remember { mutableStateOf(view) }
            // Keyed on view, so each change cancels any fade still running and starts again. The
            // content snaps to transparent and then animates back to opaque.
            androidx.compose.runtime.LaunchedEffect(view) {
                if (fadedView.value != view) {
                    fadedView.value = view
                    viewFade.snapTo(0f)
                    viewFade.animateTo(1f, animationSpec = CarouselSpec.MoveTween)
                }
            }
            // Reading the animated value during composition recomposes this column on every frame
            // of the fade.
            val viewAlpha = viewFade.value
            // Back to the fleet panel.
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.TextButton(onClick = onBack, modifier = Modifier.semantics {
                    role = androidx.compose.ui.semantics.Role.Button
                    contentDescription = "Back to the fleet"
                }) { com.valsalia.android.ui.components.ZrText("Back", style = androidx.wear.compose.material3.MaterialTheme.typography.labelSmall, color = Accent) }
                // The view buttons switch the focused view only.
                val carryViews = listOf(CarryView.Network to "Network",
                    CarryView.Sweep to "Sweep")
                // indexOfFirst gives -1 when the view is not in the list. coerceAtLeast(0) then
                // marks the first tab as selected instead of none.
                val carryIndex = carryViews.indexOfFirst { it.first == view }.coerceAtLeast(0)
                // Taps on the row itself do nothing. A long press asks the list of the focused
                // view, network or sweep, to jump to its first item.
                Row(modifier = Modifier.fillMaxWidth()
                        .focusableTabRow(tabCount = carryViews.size, selectedTabIndex = carryIndex)
                        .combinedClickable(
                            onClick = {},
                            onLongClick = {
                                if (view == CarryView.Network) networkListState.requestScrollToItem(index = 0)
                                else sweepListState.requestScrollToItem(index = 0)
                            },
                            onLongClickLabel = "Jump to the top of this view",
                        ),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Each tab only sets view. The fade and the content switch follow from that
                    // change.
                    carryViews.forEach { (v, name) ->
                        val selected = view == v
                        androidx.compose.material3.TextButton(onClick = { view = v }, modifier = Modifier.semantics {
                            role = androidx.compose.ui.semantics.Role.Tab
                            contentDescription = name
                            this.selected = selected
                        }) { com.valsalia.android.ui.components.ZrText(name,
                            style = androidx.wear.compose.material3.MaterialTheme.typography.labelSmall,
                            color = if (selected) Accent else TextMuted,
                            fontWeight = if (selected) androidx.compose.ui.text.font.FontWeight.Bold
                                else androidx.compose.ui.text.font.FontWeight.Medium) }
                    }
                }
            }
            // weight(1f) gives this box all the height left between the tab row and the bottom
            // spacer. The alpha applies the fade to whichever view is showing.
            Box(Modifier.weight(1f).alpha(viewAlpha)) {
                when (view) {
                    // The sweep view takes its data and callbacks straight from the reading, plus
                    // its own list state so its scroll is kept apart from the network list.
                    CarryView.Sweep -> OverNetwork(
                        view = carry.sweepView,
                        onQuery = carry.onSweepQuery,
                        onStar = carry.onStar,
                        onStop = carry.onStopSweep,
                        onTrack = carry.onSwitchTrack,
                        onCancel = carry.onCancelTrack,
                        listState = sweepListState,
                        shareWithMesh = sharing,
                    )
                    // The network carry gets the ranks built from the frozen and live pings, the
                    // id lookup and the showing sweep. Its view-sweep action switches this page to
                    // the sweep view.
                    CarryView.Network -> NetworkCarry(
                        byId,
                        samePassRanks,
                        showing,
                        servers,
                        sharing,
                        carry.tvHasLeaf,
                        onViewSweep = { view = CarryView.Sweep },
                        providerResolving = resolving,
                        providerCountry = country,
                        networkKind = networkKind,
                        onSpot = carry.onSpot,
                        onReel = carry.onReel,
                        onFleetReel = carry.onFleetReel,
                        onSweepDeeper = carry.onSweepDeeper,
                        onCancelSweep = carry.onCancelSweep,
                        onStarLeaf = carry.onStarLeaf,
                        onLeafMade = carry.onLeafMade,
                        onCacheLeaf = carry.onCacheLeaf,
                        onSpotAll = carry.onSpotAll,
                        listState = networkListState,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }

}
