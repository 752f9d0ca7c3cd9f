/*
 * Renders the server picker: a back button, optional title, node search, error line, sort picker
 * and transport picker sit above either an explanation of why nothing is listed or the scrolling
 * ServerList. ServerList shows rows in a sticky order held by StickyOrder, which takes the fresh
 * ranking from viewModel.listed only after the list has been idle past the settle window or when
 * orderEpoch moves, and it keeps the scroll slot when the order is swapped. The rows are split
 * into Home, Private and Fleet sections, each filtered by the query, and every server row is drawn
 * by ServerRow with a subtitle, a latency column and a connect offer that lapses after a set time.
 * The top-level helpers build captions, ping text and test tags, and tests read the rows back
 * through the semantics tree.
 */
package com.valsalia.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.servers.ServerSortPreference
import com.valsalia.android.tunnel.Roads
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.components.NODE_MARK_SIZE
import com.valsalia.android.ui.components.NodeCard
import com.valsalia.android.ui.components.NodeCardMark
import com.valsalia.android.ui.components.RoundFlag
import com.valsalia.android.ui.components.RoundGlyph
import com.valsalia.android.ui.components.WayChip
import com.valsalia.android.ui.components.flaggedText
import com.valsalia.android.ui.components.nodeCardShimmer
import com.valsalia.android.ui.dashboard.BetaDashboardUi
import com.valsalia.android.ui.dashboard.DashboardUi
import com.valsalia.android.ui.dashboard.FleetRowWord
import com.valsalia.android.ui.dashboard.NodeList
import com.valsalia.android.ui.home.BetaHomeNodesUi
import com.valsalia.android.ui.home.HomeListState
import com.valsalia.android.ui.home.HomeNodesUi
import com.valsalia.android.ui.servers.PingReading
import com.valsalia.android.ui.servers.TransportPicker
import com.valsalia.android.ui.servers.pinnedEmptyText
import com.valsalia.android.ui.servers.serverRowSpeech
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.android.ui.theme.screenGround
import com.valsalia.core.logic.NodePickerLists
import com.valsalia.core.logic.PingMemory
import com.valsalia.core.logic.ServerLabel
import com.valsalia.core.logic.ServerOrder
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.logic.TransportOffer
import com.valsalia.core.models.Server
import kotlinx.coroutines.delay

/**
 * How long the explicit Connect button stays on the offered row before ServerList clears
 * offerTarget: 4,000 ms, so four seconds.
 */
const val CONNECT_OFFER_MS: Long = 4_000L
const val NODE_NO_MATCH_TAG: String = "node-no-match"
/**
 * An em dash, shown by pingText when a probe answered without a figure or stayed silent.
 */
private const val DASH = "\u2014"
const val SORT_PICKER_TAG: String = "sort-picker"
const val SERVERS_EMPTY_TAG: String = "servers-empty"
const val SERVERS_BACK_TAG: String = "servers-back"
/**
 * Shown under any row for which Roads.rung finds no rung under the current transport choice.
 */
const val TEXT_NOT_AVAILABLE: String = "Not available in this version"
/**
 * Alpha used to draw the node mark of an unavailable row; available rows draw at full alpha 1f.
 */
const val DRAWN_BACK: Float = 0.45f
/**
 * ServerRow sets RowMeasuring to true on a row while the view model reports it as being measured,
 * and Subtitle sets RowChips to the caption's chips, so both can be read from the semantics tree.
 */
val RowMeasuring = SemanticsPropertyKey<Boolean>("RowMeasuring")
val RowChips = SemanticsPropertyKey<List<String>>("RowChips")
/**
 * Private delegated properties, so that semantics blocks can write these keys as plain
 * assignments.
 */
private var SemanticsPropertyReceiver.rowMeasuring by RowMeasuring
private var SemanticsPropertyReceiver.rowChips by RowChips

/** The query the list last scrolled to the top for. */
private class QueryShown(var query: String)

/**
 * Picks what fills the space under the pickers when nothing is listed and no Home row matches. The
 * dashboard's empty text comes first, then the pinned-transport explanation, then a spinner while
 * loading, and last "No servers yet". For example, if servers has entries, listEmptyText is null
 * and the choice is Pinned, the pinned text is shown; if servers is empty and a load is running,
 * the spinner is shown. Otherwise ServerList is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServersScreen(
    viewModel: AppViewModel,
    onStep: (ConnectStep) -> Unit,
) {
    /**
     * The system back gesture goes to the same handler as the Back button below.
     */
    BackHandler(onBack = viewModel::onBackFromServers)
    val homeUi: HomeNodesUi = BetaHomeNodesUi
    /**
     * rows(query) gives the number of Home rows that match the query. The same count decides here
     * whether the list is empty, and ServerList recomputes it.
     */
    val homeList = homeUi.rememberList(viewModel, onStep)
    val dashboardUi: DashboardUi = BetaDashboardUi
    val dashboard = viewModel.dashboard
    /**
     * With no dashboard the query falls back to an empty string, and no search field is drawn.
     */
    val query = dashboard?.nodeQuery.orEmpty()
    val rows = homeList.rows(query)
    val shimmerGround = TilePalette.current.ground
    /**
     * Pulling down calls onRefreshServersClicked, and the refresh indicator follows
     * serversLoading.
     */
    PullToRefreshBox(
        isRefreshing = viewModel.serversLoading,
        onRefresh = viewModel::onRefreshServersClicked,
        modifier = Modifier.fillMaxSize().screenGround(shimmerGround),
    ) {
        Column(Modifier.fillMaxSize()) {
            TextButton(
                onClick = viewModel::onBackFromServers,
                modifier = Modifier
                    .padding(start = 12.dp, top = 8.dp)
                    .testTag(SERVERS_BACK_TAG),
            ) {
                Text("Back")
            }
            // The title row appears only when pickerTitle returns a non-null string.
            dashboardUi.pickerTitle()?.let { title ->
                Text(
                    text = title,
                    modifier = Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (dashboard != null) {
                // The search field writes straight into dashboard.nodeQuery, and the next
                // composition reads it back as query.
                dashboardUi.NodeSearch(query) { dashboard.nodeQuery = it }
            }
            viewModel.serversError?.let {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }
            // The sort picker appears only when at least two servers are listed; with zero or one
            // the order cannot change anything visible.
            if (viewModel.listed.size > 1) {
                SortPicker(viewModel.serverSort, viewModel::onServerSortChosen)
            }
            TransportPicker(
                Roads.offerings,
                viewModel.transportChoice,
                viewModel::onTransportChosen,
            )
            // This is non-null only when the transport choice is the Pinned variant.
            val pinned = viewModel.transportChoice as? TransportChoice.Pinned
            val emptyText = dashboardUi.listEmptyText(viewModel)
            // Nothing listed and no Home rows: explain why the list is empty.
            if (viewModel.listed.isEmpty() && rows <= 0) {
                if (viewModel.servers.isNotEmpty() && emptyText != null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = emptyText,
                            modifier = Modifier
                                .padding(horizontal = 24.dp)
                                .testTag(SERVERS_EMPTY_TAG),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                } else if (viewModel.servers.isNotEmpty() && pinned != null) {
                    // Inventory exists but the pinned Transport excludes every entry.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = pinnedEmptyText(pinned),
                            modifier = Modifier.padding(horizontal = 24.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                } else if (viewModel.serversLoading) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            "No servers yet",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else {
                // This branch is also taken when listed is empty but Home rows match, so
                // ServerList can still show the Home section on its own.
                ServerList(viewModel, onStep, homeUi, homeList, dashboardUi, query)
            }
        }
    }
    /**
     * The Home overlays are composed after the refresh box, on top of the whole screen rather than
     * inside the Column.
     */
    homeUi.ListOverlays(homeList)
}

/**
 * Keeps a sticky display order and a timed connect offer, then lays out the Home, Private and
 * Fleet sections. The StickyOrder state is shared between two effects and the pointer handler.
 */
@Composable
private fun ServerList(viewModel: AppViewModel, onStep: (ConnectStep) -> Unit, homeUi: HomeNodesUi, homeList: HomeListState, dashboardUi: DashboardUi, query: String) {
    val listState = rememberLazyListState()
    // The displayed order is not the fresh order: it holds while the list is
    // touched or moving and re-arranges only once the user idles past the
    // settle window.
    val fresh = viewModel.listed.map { it.id }
    // Remembered without keys, so the same StickyOrder lives for as long as this list stays
    // composed. It starts from the current ids and epoch.
    val frozen = remember { StickyOrder(fresh, viewModel.orderEpoch) }
    // The list counts as parked while a finger is down or the list is scrolling, including a
    // fling.
    val parked = frozen.touching || listState.isScrollInProgress
    // Idle past the settle window → show the fresh ranking. Every new
    // touch cancels this and re-arms it.
    LaunchedEffect(parked) {
        // The effect restarts each time parked flips. A new touch cancels a pending delay, so
        // settled is only set after SETTLE_MS of uninterrupted idleness.
        if (parked) {
            frozen.settled = false
        } else { delay(StickyOrder.SETTLE_MS); frozen.settled = true }
    }
    // Apply the new order when the sort context changed or the list has
    // settled; keep the user's place by re-anchoring the first visible item.
    val epoch = viewModel.orderEpoch
    LaunchedEffect(fresh, frozen.settled, epoch) {
        // The epoch changes when the sort context changes. Recording it straight away means a
        // later run with the same epoch needs settled before it applies a new order.
        val contextChanged = epoch != frozen.appliedEpoch
        frozen.appliedEpoch = epoch
        // Example: shown is [3,1,2], fresh is [1,2,3] and the epoch is unchanged. Nothing happens
        // while settled is false; once settled turns true, shown becomes [1,2,3].
        if (fresh != frozen.shown && (contextChanged || frozen.settled == true)) {
            // The viewport position is read before shown changes, because afterwards the keyed
            // lazy list would move with its first item to that item's new index.
            val index = listState.firstVisibleItemIndex
            val offset = listState.firstVisibleItemScrollOffset
            frozen.shown = fresh
            // Requesting the old index and offset keeps the viewport on the same slot, not on the
            // same item, after the order is swapped.
            listState.requestScrollToItem(index, offset)
        }
    }
    // Only the node carrying the connect offer shows the explicit Connect
    // button; the offer lapses after CONNECT_OFFER_MS.
    var offerTarget by remember { mutableStateOf<Long?>(null) }
    // Keyed on offerTarget, so offering another row restarts the four-second timer. Clearing the
    // offer, to null, ends the effect without waiting.
    LaunchedEffect(offerTarget) {
        if (offerTarget != null) {
            delay(CONNECT_OFFER_MS)
            offerTarget = null
        }
    }
    // Lets the Home list clear this list's offer. The lambda is remembered so that the same
    // instance is assigned on every composition.
    homeList.onOffered = remember { { offerTarget = null } }
    // Rows keep their shown order; rows not yet shown follow in fresh order.
    val byId = viewModel.listed.associateBy { it.id }
    val frozenPositions = frozen.shown.toSet()
    val fresher = viewModel.listed.filter { it.id !in frozenPositions }
    val settledOrder = (frozen.shown.mapNotNull(byId::get) + fresher)
    val fleetRows = dashboardUi.fleetRows(viewModel)
    // The order from settledOrder is kept inside both sections, and each section is then filtered
    // by the query.
    val sections = NodePickerLists.split(settledOrder)
    val privateServers = sections.private.filter { NodePickerLists.matches(it, query) }
    val fleetServers = sections.fleet.filter { NodePickerLists.matches(it, query) }
    val homeCount = homeList.rows(query)
    // Section headers are drawn only when headed decides so from the three section sizes.
    val useHeaders = NodePickerLists.headed(homeCount, privateServers.size, fleetServers.size)

    // Any change of the filter scrolls back to the top so the best hit is visible.
    val scrolledQuery = remember { QueryShown(query) }
    // SideEffect runs after every successful composition. The remembered query starts equal to the
    // current one, so the first show does not jump to the top, while each later change of query
    // does.
    SideEffect {
        if (scrolledQuery.query != query) {
            scrolledQuery.query = query
            listState.requestScrollToItem(0)
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            // Observe touches without consuming them, so the sticky order
            // knows when a finger is down.
            .pointerInput(frozen) {
                // Events are read in the Initial pass and never consumed, so row clicks and list
                // scrolling still get them. The loop runs until the pointerInput restarts, which
                // happens when frozen changes.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // touching stays true while any pointer is pressed and turns false when
                        // the last one lifts.
                        frozen.touching = event.changes.any { it.pressed }
                    }
                }
            },
        state = listState,
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Home rows always come first, with a header only when headers are in use.
        if (homeCount > 0) {
            if (useHeaders) {
                with(dashboardUi) { listHeader(NodeList.Home, homeCount) }
            }
            with(homeUi) { homeRows(homeList, query) }
        }
        // The no-match line appears only when all three sections are empty for the query. It is
        // keyed by the tag constant so it keeps one lazy key.
        if (homeCount == 0 &&
            privateServers.isEmpty() &&
            fleetServers.isEmpty()
        ) {
            item(key = NODE_NO_MATCH_TAG) {
                Text(
                    text = dashboardUi.noMatchText(query),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp)
                        .testTag(NODE_NO_MATCH_TAG),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The Private section is laid out before the Fleet section; an empty section gets neither
        // a header nor rows.
        for ((list, servers) in listOf(
            NodeList.Private to privateServers,
            NodeList.Fleet to fleetServers,
        )) {
            if (servers.isNotEmpty()) {
                if (useHeaders) {
                    with(dashboardUi) { listHeader(list, servers.size) }
                }
                // Keying by server id lets the lazy list keep item state and its scroll anchor
                // when rows reorder.
                items(servers, key = { it.id }) { server ->
                    val choice = viewModel.transportChoice
                    // A server is dialable when Roads.rung finds a rung for it under the current
                    // transport choice.
                    val dialable = Roads.rung(server, choice) != null
                    // A row counts as selected only when it matches selectedServerID and is also
                    // dialable.
                    val selected = isRowSelected(server, viewModel.selectedServerID, dialable)
                    // The row is live when the tunnel is connected or connecting to this server's
                    // target.
                    val live = liveOnCard(viewModel.tunnelState, viewModel.targetFor(server))
                    // offered means the row is selected but not yet live, which enables the
                    // long-press and the accessibility action. offering means this row currently
                    // holds the timed Connect button.
                    ServerRow(
                        server = server,
                        available = viewModel.isAvailable(server),
                        dialable = dialable,
                        line = cardLine(server, fleetRows?.get(server.id), plainWays(server, choice)),
                        marks = plainMarks(server, choice),
                        waiting = viewModel.isMeasuring(server.id),
                        chosen = selected,
                        live = live,
                        memory = viewModel.pingMemory,
                        offered = selected && !live,
                        offering = offerTarget == server.id,
                        onSelect = { viewModel.onServerSelected(server.id) },
                        onOffer = { offerTarget = server.id },
                        onConnect = {
                            offerTarget = null
                            viewModel.onConnectClicked(server.id, onStep)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one segmented button for each ServerOrder.Kind entry, in declaration order.
 * itemShape(index, size) gives the first and last buttons their rounded outer ends.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SortPicker(selected: ServerOrder.Kind, onChoose: (ServerOrder.Kind) -> Unit) {
    val kinds = ServerOrder.Kind.entries
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 2.dp, end = 24.dp, bottom = 6.dp)
            .testTag(SORT_PICKER_TAG),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Order",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Spacer(Modifier.width(10.dp))
        // The weight makes the segmented row fill the width left over after the "Order" label and
        // the spacer.
        SingleChoiceSegmentedButtonRow(Modifier.weight(1f)) {
            kinds.forEachIndexed { index, kind ->
                SegmentedButton(
                    selected = kind == selected,
                    onClick = { onChoose(kind) },
                    shape = SegmentedButtonDefaults.itemShape(index, kinds.size),
                    modifier = Modifier.testTag(sortTag(kind)),
                    icon = {},
                    label = {
                        Text(kind.title, fontSize = 13.sp, maxLines = 1)
                    },
                )
            }
        }
    }
}

/**
 * Draws the server's country flag when it has one; otherwise it draws a generic language glyph in
 * the muted colour.
 */
@Composable
private fun NodeMark(server: Server, modifier: Modifier) {
    val mark = server.countryFlag
    if (mark != null) {
        RoundFlag(mark, NODE_MARK_SIZE, modifier)
    } else {
        RoundGlyph(R.drawable.ic_ms_language, MaterialTheme.colorScheme.onSurfaceVariant, modifier)
    }
}

/**
 * Draws nothing when line.words is null. Otherwise the Row's semantics are replaced by a caption
 * tag, the full words text and the chips, so child texts are not read separately.
 */
@Composable
private fun Subtitle(id: Long, line: CardLine, placed: Boolean) {
    val text = line.words ?: return
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    // Test seam: the caption's words and chips are readable from the
    // semantics tree.
    Row(
        modifier = Modifier.clearAndSetSemantics {
            testTag = captionTag(id)
            this.text = AnnotatedString(text)
            rowChips = line.chips
        },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the server leads with its place, the caption is its name and is set smaller in
        // monospace; otherwise it uses the regular 12 sp face.
        line.name?.let {
            // flaggedText returns both the text and the inline content that the Text needs to draw
            // embedded flags.
            val named = flaggedText(it, 12.sp)
            Text(
                named.text,
                modifier = Modifier.weight(1f),
                color = ink,
                fontSize = if (placed) 11.sp else 12.sp,
                fontFamily = if (placed) FontFamily.Monospace else null,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                inlineContent = named.inline,
            )
        }
        // A state word replaces the chips; otherwise the chips and the
        // reported tail are shown.
        line.state?.let {
            Text(
                it,
                color = ink,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 1,
            )
        } ?: run {
            // Each chip is told whether a reported tail follows. The tail itself is drawn only
            // when reported is non-null.
            line.chips.forEach { WayChip(it, reported = line.reported != null) }
            line.reported?.let {
                Text(
                    it,
                    color = ink,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Lays out one server card: the node mark, the title and subtitle, an optional "not available"
 * line, and either the metrics column or the Connect button. Clicking selects the row, and a long
 * press sets the offer only while the row is offered. The whole card is announced as a single
 * description built by serverRowSpeech.
 */
@Composable
private fun ServerRow(
    server: Server,
    available: Boolean,
    dialable: Boolean,
    line: CardLine,
    marks: List<TransportOffer.Mark>,
    waiting: Boolean,
    chosen: Boolean,
    live: Boolean,
    memory: PingMemory,
    offered: Boolean,
    offering: Boolean,
    onSelect: () -> Unit,
    onOffer: () -> Unit,
    onConnect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // While the row is being measured it shimmers and carries the
    // RowMeasuring marker.
    val measuringShimmer = if (waiting) {
        Modifier.nodeCardShimmer().semantics { rowMeasuring = true }
    } else {
        Modifier
    }
    // The spoken description uses the same ping reading the latency column derives from the
    // memory's last measurement and its silent set.
    val speech = serverRowSpeech(
        server,
        line,
        marks,
        PingReading.of(memory.lastMeasured[server.id], server.id in memory.silent),
        live,
        dialable,
    )
    // NodeCard takes two modifiers: the first sizes, shimmers and tags the card, the second
    // carries its click handling and replaced semantics.
    NodeCard(
        live,
        chosen,
        modifier
            .fillMaxWidth()
            .then(measuringShimmer)
            .testTag(rowTag(server.id)),
        Modifier.combinedClickable(
            enabled = available,
            // Long-press connects only while the row carries the offer.
            onLongClickLabel = if (offered) "Connect" else null,
            onLongClick = if (offered) onOffer else null,
            onClick = onSelect,
        ).clearAndSetSemantics {
            // The row is announced as one description.
            contentDescription = speech
            // Screen-reader users get a Connect custom action that calls onConnect directly,
            // without the long-press step. It returns true to report the action as handled.
            if (offered) {
                customActions = listOf(
                    CustomAccessibilityAction(
                        "Connect",
                        {
                            onConnect()
                            true
                        },
                    ),
                )
            }
        },
    ) {
        // The mark is drawn back to DRAWN_BACK alpha for unavailable servers.
        NodeMark(
            server = server,
            modifier = Modifier.alpha(if (available) 1f else DRAWN_BACK),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                cardTitle(server),
                color = if (available) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // placed is the server's leadsWithPlace flag, which switches the caption to the
            // monospace style.
            Subtitle(server.id, line, server.leadsWithPlace)
            // This line appears when no transport of the server can be dialed under the current
            // choice, even if the row is otherwise available.
            if (!dialable) {
                Text(
                    text = TEXT_NOT_AVAILABLE,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The metrics column gives way to the connect offer in place.
        if (offering) {
            // Pressing the button clears the offer and connects, through the onConnect that
            // ServerList passes in.
            Button(
                onClick = onConnect,
                modifier = Modifier.testTag(connectOfferTag(server.id)),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            ) {
                Text("Connect")
            }
        } else {
            Metrics(server, memory, available, live, chosen)
        }
    }
}

// The right column: the ping reading, then the live/selected mark.
@Composable
private fun Metrics(server: Server, memory: PingMemory, available: Boolean, live: Boolean, chosen: Boolean) {
    Column(
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Latency(server, memory, available)
        // The mark is tagged as live when the tunnel targets this server; otherwise it carries the
        // selected tag, even when the row is neither live nor chosen.
        NodeCardMark(
            live,
            chosen,
            Modifier.testTag(if (live) liveTag(server.id) else selectedTag(server.id)),
        )
    }
}

/**
 * A fleet row word, when present, supplies the chips, state word and reported tail. Otherwise the
 * plain transport names become the chips and there is no state or tail. The caption always comes
 * from cardCaption.
 */
fun cardLine(server: Server, word: FleetRowWord?, plain: List<String>): CardLine =
    if (word != null) {
        CardLine(cardCaption(server), word.chips, word.state, word.reported)
    } else {
        CardLine(cardCaption(server), plain, null, null)
    }

/**
 * Gives just the names of plainMarks, in the same order.
 */
fun plainWays(server: Server, choice: TransportChoice): List<String> =
    plainMarks(server, choice).map { it.name }

// Marks for the transports that can carry a connection under [choice] on their own.
fun plainMarks(server: Server, choice: TransportChoice): List<TransportOffer.Mark> {
    // Each transport is tested alone by copying the server with only that transport. One that
    // yields no rung on its own under the choice is dropped.
    val usable = server.transports.filter {
        Roads.rung(server.copy(transports = listOf(it)), choice) != null
    }
    // The marks are derived from a copy of the server that keeps only the usable transports.
    return TransportOffer.marks(server.copy(transports = usable), null, false)
}

/**
 * Joins the optional parts and the ways with a middle dot. Example: "Paris" with ["ws","tcp"]
 * gives "Paris · ws · tcp"; null with no ways gives null.
 */
fun rowCaption(parts: String?, ways: List<String>): String? {
    val all = listOfNotNull(parts) + ways
    if (all.isEmpty()) return null
    return all.joinToString(" \u00b7 ")
}

@Composable
private fun Latency(server: Server, memory: PingMemory, available: Boolean) {
    // A missing entry means there is no measurement; membership in silent marks a probe that got
    // no answer.
    val ms = memory.lastMeasured[server.id]
    val silent = server.id in memory.silent
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    val figure = if (available) MaterialTheme.colorScheme.onSurface else ink
    val reading = latencyText(ms, silent, figure, ink)
    Column(
        modifier = Modifier.widthIn(min = 64.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Text(
            reading,
            modifier = Modifier.testTag(pingTag(server.id)),
            color = ink,
            fontSize = if (reading.text.endsWith(" ms")) 17.sp else 15.sp,
            textAlign = TextAlign.End,
            lineHeight = 22.sp,
            maxLines = 1,
        )
        // "ping off" appears only when there is no measurement, the server is not pingable and it
        // is not reached via a relay.
        if (ms == null && !server.pingable && !server.viaRelay) {
            Text(
                "ping off",
                color = ink,
                fontSize = 11.sp,
                lineHeight = 13.sp,
            )
        }
    }
}

// A figure reading draws the number in the figure colour and the unit smaller.
private fun latencyText(ms: Int?, silent: Boolean, figure: Color, unit: Color): AnnotatedString {
    // Splits a figure such as "42 ms" into a semibold monospace "42" in the figure colour and a
    // smaller " ms" in the unit colour. Any other reading is returned unstyled.
    val text = pingText(ms, silent)
    if (!text.endsWith(" ms")) return AnnotatedString(text)
    return buildAnnotatedString {
        withStyle(SpanStyle(color = figure, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)) {
            append(text.removeSuffix(" ms"))
        }
        withStyle(SpanStyle(color = unit, fontSize = 12.sp)) {
            append(" ms")
        }
    }
}

/**
 * Maps a reading to text: Figure 42 gives "42 ms", an answer without a figure or a silent probe
 * gives the dash, and NotProbed gives no text.
 */
fun pingText(ms: Int?, silent: Boolean): String = when (val reading = PingReading.of(ms, silent)) {
    is PingReading.Figure -> "${reading.ms} ms"
    PingReading.AnsweredNoFigure, PingReading.Silent -> DASH
    PingReading.NotProbed -> ""
}

/**
 * Test tags that tests use to find a row, its ping reading, caption, live or selected mark and
 * connect button by server id.
 */
fun rowTag(id: Long): String = "server-$id"

fun pingTag(id: Long): String = "ping-$id"

fun captionTag(id: Long): String = "server-caption-$id"

/**
 * The sort tag uses the same word that ServerSortPreference maps the kind to.
 */
fun sortTag(kind: ServerOrder.Kind): String = "sort-" + ServerSortPreference.wordFor(kind)

fun liveTag(id: Long): String = "live-$id"

fun selectedTag(id: Long): String = "selected-$id"

fun connectOfferTag(id: Long): String = "connect-offer-$id"

/**
 * A server that leads with its place shows its flag and place name joined by a space, with null
 * parts left out; any other server shows its name.
 */
fun serverTitle(server: Server): String =
    if (server.leadsWithPlace) listOfNotNull(server.countryFlag, server.placeName).joinToString(" ") else server.name

/**
 * A place-led server is captioned by its name. Otherwise the trimmed placeLabel is used, with the
 * flag in front when there is one, and a blank label gives null. Example: flag present and
 * placeLabel " Oslo " gives the flag, a space and "Oslo".
 */
fun serverCaption(server: Server): String? {
    if (server.leadsWithPlace) return server.name
    val place = server.placeLabel.trim()
    if (place.isEmpty()) return null
    return listOfNotNull(server.countryFlag, place).joinToString(" ")
}

/**
 * Unlike serverTitle, this adds no flag, since the row's NodeMark draws it. A place-led server
 * without a placeName falls back to its name.
 */
fun cardTitle(server: Server): String = server.placeName?.takeIf { server.leadsWithPlace } ?: server.name

/**
 * A place-led card is captioned by ServerLabel's short form of the name; other cards use
 * serverCaption.
 */
fun cardCaption(server: Server): String? = if (server.leadsWithPlace) ServerLabel.short(server.name) else serverCaption(server)

/**
 * A row is selected only when its id matches and it can be dialed; a null selectedServerID selects
 * nothing.
 */
fun isRowSelected(server: Server, selectedServerID: Long?, dialable: Boolean): Boolean = server.id == selectedServerID && dialable

/**
 * A card is live while the tunnel is connected or connecting to exactly this target; every other
 * tunnel state gives false.
 */
fun liveOnCard(state: TunnelState, target: TunnelTarget): Boolean = when (state) {
    is TunnelState.Connected -> state.target == target
    is TunnelState.Connecting -> state.target == target
    else -> false
}
