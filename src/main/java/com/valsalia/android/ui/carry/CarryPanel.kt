/*
 * Draws the Node Carry page as a list screen and a node page for one node, swapped by ScreenMoves
 * keyed on the selected node id. The list screen shows one of three views: this network's sweep,
 * the sweep this phone remembers for the current provider, and the operator-wide picture the
 * server returns. CarryPage keeps the chosen view, the open node, whether that node came from the
 * cache, and both list states above the move, so they outlast opening and closing a node. The two
 * sweep views draw rows through TableHeader, TableRow and BarCell, ordered by ping. The server
 * view and the node page's three views share one OperatorPictureAsk: ask() runs once the ASN and
 * country are known, and the composables then read its picture and failure.
 */
package com.valsalia.android.ui.carry

import androidx.activity.compose.BackHandler
import com.valsalia.android.ui.motion.ScreenMoves
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.settings.PageTopBar
import com.valsalia.android.ui.settings.RelativeAge
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.theme.opacity
import com.valsalia.android.ui.tickingNow
import com.valsalia.core.logic.NodeCarryBar
import com.valsalia.core.logic.NodeCarryCacheFacts
import com.valsalia.core.logic.NodeCarryCard
import com.valsalia.core.logic.NodeCarryNodeThree
import com.valsalia.core.logic.NodeCarryOrder
import com.valsalia.core.logic.NodeCarrySummary
import com.valsalia.core.logic.NodeCarryVerdict
import com.valsalia.core.logic.OperatorPictureRows
import com.valsalia.core.logic.ProviderGate
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.OperatorPicture
import com.valsalia.core.models.Server
import java.time.Instant
import java.util.HashSet

// The fixed width of the name column, so every column lines up, the gap between cells, and the bars.
private val NAME_WIDTH = 88.dp
private val GAP = 6.dp
private val BAR_HEIGHT = 6.dp
/**
 * A 50 percent corner radius rounds each end of a bar fully into a capsule.
 */
private val CAPSULE = RoundedCornerShape(50)



/**
 * The Carry page: This network, Cache and Server views over the [reading], and the node page of
 * one node. [pings] orders the rows by ping; [question] asks Central for the operator's picture.
 */
@Composable
fun CarryPage(
    onBack: () -> Unit,
    reading: CarryReading,
    servers: List<Server>,
    sharing: Boolean,
    pings: Map<Long, Int>,
    networkName: () -> String,
    question: suspend (String, Long) -> OperatorPicture,
) {
    // One asker, shared by ServerView and by the node page's ThreeView, so a picture fetched for
    // one is read by the other.
    val operatorPictureAsk = remember { OperatorPictureAsk() }
    val carrySweep = reading.nodeCarrySweep
    val selectedCarryASN = reading.currentASN
    // Null when the ASN is unknown or nothing is remembered for it. The cache view and the node
    // page both handle null.
    val cacheSweep = NodeCarryCacheFacts.memory(reading.nodeCarrySweepsByASN, selectedCarryASN)
    // Rebuilt only when the servers list changes. A lookup by a row's serverID that misses gives a
    // null server, which every row renderer accepts.
    val serversByID = remember(servers) { servers.associateBy { it.id } }
    // Rebuilt on every recomposition, so the node page always sees the current sweep, sweep state
    // and network facts.
    val threeViews = ThreeViews(
        operatorPictureAsk, carrySweep, reading.carryPassShowing, cacheSweep, selectedCarryASN,
        reading.currentCountry, question,
    )
    // This sits outside the move, so the chosen view survives opening and closing a node.
    var view by remember { mutableStateOf(CarryView.Network) }
    // Null shows the list. Any id shows that node's page.
    var selectedNodeID by remember { mutableStateOf<Long?>(null) }
    // True when the open node was picked in the cache view rather than the network view.
    var nodeFromCache by remember { mutableStateOf(false) }
    // Both list states are hoisted above the move so each view keeps its scroll position
    // after a node page closes. State remembered inside the list branch would be dropped when that
    // branch leaves.
    val networkListState = rememberLazyListState()
    // The server view has no list state here: its list is built inside ServerView and starts at
    // the top each time.
    val cacheListState = rememberLazyListState()
    // The move keys on the open node, and null shows the list. Content uses `node` rather than
    // `selectedNodeID`, so a node page that is moving out keeps showing its own node.
    ScreenMoves(selectedNodeID, ::carryMove, Modifier.fillMaxSize()) { node ->
        if (node != null) {
            // Composed only while a node page is showing, so system back closes the node page and
            // returns to the list instead of leaving the Carry page.
            BackHandler { selectedNodeID = null }
            // A node opened from the cache shows the cache sweep and no held carry.
            CarryNodePage(
                if (nodeFromCache) cacheSweep else carrySweep,
                node,
                serversByID[node],
                if (nodeFromCache) null else reading.nodeCarryHeld,
                if (nodeFromCache) null else reading::recheckNode,
                threeViews,
            ) { selectedNodeID = null }
        } else {
            // The list screen: the top bar with its actions, then the view selector and the chosen
            // view beneath it.
            Column(
                modifier = Modifier.fillMaxSize().testTag("carry-page"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The trailing slot holds the forget and refresh buttons for the current reading.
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
                        options = CarryView.entries,
                        selected = view,
                        label = { viewWord(it) },
                        tag = { viewTag(it) },
                        onChoose = { view = it },
                    )
                    // Exhaustive over the three views, so a new CarryView case must be given a
                    // branch here, in viewWord and in viewTag.
                    when (view) {
                        CarryView.Network -> {
                            // networkName is called on each recomposition of this branch.
                            // CarryPanelFacts combines it with the provider name into the label
                            // for the header.
                            val networkCardLabel = CarryPanelFacts.networkLabel(
                                networkName(),
                                reading.currentASName,
                            )
                            // Passes the showing sweep, whether a pass is running and whether
                            // providers are still resolving. The trailing lambda opens a node from
                            // this network's sweep.
                            ThisNetwork(
                                reading,
                                carrySweep,
                                reading.carryPassShowing,
                                reading.providerResolving,
                                servers,
                                serversByID,
                                sharing,
                                networkCardLabel,
                                pings,
                                networkListState,
                            ) { id ->
                                nodeFromCache = false
                                // The flag is set together with the ID because the node page
                                // picks its sweep and held carry from it.
                                selectedNodeID = id
                            }
                        }
                        CarryView.Cache -> {
                            // Opening from here sets the cache flag, so the node page shows the
                            // remembered sweep and offers no recheck.
                            CacheView(
                                cacheSweep,
                                selectedCarryASN,
                                reading.currentASName,
                                servers,
                                serversByID,
                                pings,
                                cacheListState,
                            ) { id ->
                                nodeFromCache = true
                                selectedNodeID = id
                            }
                        }
                        CarryView.Server -> {
                            // A missing provider name is passed as an empty string, and
                            // CarryWords.providerLabel receives it together with the ASN.
                            ServerView(
                                operatorPictureAsk,
                                reading.currentCountry,
                                selectedCarryASN,
                                reading.providerResolving,
                                reading.currentASName ?: "",
                                servers,
                                reading.nodeCarrySweepsByASN,
                                pings,
                                question,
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
    // These words label the selector buttons and must match the views listed in CarryView.entries.
    CarryView.Network -> "This network"
    CarryView.Cache -> "Cache"
    CarryView.Server -> "Server"
}

/**
 * Stable testTag per view, one per CarryView case.
 */
private fun viewTag(view: CarryView): String = when (view) {
    // Each tag is used once per segmented button, so tests can find each view button by it. Tags
    // must stay distinct.
    CarryView.Network -> "carry-view-network"
    CarryView.Cache -> "carry-view-cache"
    CarryView.Server -> "carry-view-server"
}



// Forget and refresh icon buttons for a carry reading.
@Composable
@Suppress("FunctionName")
private fun Actions(reading: CarryReading) {
    // remember(reading) keeps the click lambda while the reading instance is the same, so the
    // button gets a stable onClick. A new reading instance builds a new lambda bound to it.
    IconButton(onClick = remember(reading) { { reading.forgetNodeMemory() } }, modifier = Modifier.testTag("carry-forget"), content = { Icon(Icons.Filled.DeleteSweep, contentDescription = "Forget") })
    // Refresh asks the reading to refresh nodes. What that starts is decided by the reading.
    IconButton(onClick = remember(reading) { { reading.refreshNodes() } }, modifier = Modifier.testTag("carry-refresh"), content = { Icon(Icons.Filled.Refresh, contentDescription = "Refresh") })
}



/**
 * This network: the measured node-carry sweep for the current network — the header facts,
 * the verdict sentence, the width segments and the per-node matrix.
 */
@Composable
private fun ColumnScope.ThisNetwork(
    reading: CarryReading,
    sweep: NodeCarrySweep?,
    isSweeping: Boolean,
    resolving: Boolean,
    servers: List<Server>,
    byID: Map<Long, Server>,
    sharing: Boolean,
    networkLabel: String?,
    /** Pings by server id (ping sort of the matrix). */
    rtt: Map<Long, Int>,
    state: LazyListState,
    onOpen: (Long) -> Unit
) {
    // The one muted colour used by every note and fact line in this view.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    // Header: this network, when it was measured, and how. FlowRow so the facts
    // wrap instead of eliding.
    FlowRow(
        Modifier.fillMaxWidth().testTag("carry-head"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        itemVerticalAlignment = Alignment.CenterVertically
    ) {
        // Worked example: label "Home", a cached sweep, no pass running and sharing on give Home ·
        // measured <age> · cached · sharing. With no sweep and a pass running, only Network ·
        // measuring now remains, because the label falls back to Network.
        val tokens = buildList {
            add(networkLabel ?: "Network")
            sweep?.let { add("measured ${RelativeAge.text(it.startedAt)}") }
            // Measuring now wins over cached. Cached appears only when a sweep exists and no pass
            // runs.
            if (isSweeping) add("measuring now") else if (sweep != null) add("cached")
            if (sharing) add("sharing")
        }
        // A dot goes before every token except the first, so n tokens get n − 1 separators.
        tokens.forEachIndexed { i, t ->
            if (i > 0) Text("·", color = muted, fontSize = 12.sp)
            Text(t, color = muted, fontSize = 12.sp)
        }
    }

    // The verdict sentence.
    sweep?.let { NodeCarrySummary.reasonText(it) }?.let {
        // Nothing is drawn when there is no sweep or when reasonText returns null for it.
        Text(it, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, modifier = Modifier.testTag("carry-reason"))
    }

    // The sweep is measured with the fleet probe, so it says nothing about the account.
    Text(
        "Measured with the fleet probe \u2014 this is about the node and the road to it, not your account",
        color = muted, fontSize = 12.sp,
        modifier = Modifier.testTag("carry-fleet-probe")
    )

    // Nodes abreast: label, then the width segments.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The width chooser offers the fixed options 1 to 4. Each option's label and test tag are
        // its own digit.
        Text("Nodes abreast", color = muted, fontSize = 12.sp)
        Spacer(Modifier.width(8.dp))
        // The cap keeps the four segments from stretching across the whole screen width.
        Box(Modifier.widthIn(max = 220.dp), contentAlignment = Alignment.TopStart) {
            // A segment shows as selected only when it equals reading.nodeCarryWidth, so a width
            // outside 1..4 leaves none selected. Choosing calls reading.chooseWidth with the
            // number.
            Segments((1..4).toList(), reading.nodeCarryWidth,
                { i -> i.toString() }, { i -> i.toString() }, reading::chooseWidth)
        }
    }
    // Held note, hidden while a sweep runs.
    reading.nodeCarryHeld?.let {
        // The held note is hidden while isSweeping is true, even when the reading still carries
        // one.
        if (!isSweeping) Text(it, color = ORANGE, fontSize = 12.sp, modifier = Modifier.testTag("carry-held"))
    }
    // Measure-gate note, with a small spinner while the providers resolve.
    ProviderGate.note(resolving, isSweeping)?.let {
        // The spinner and note appear only when ProviderGate.note returns text for this resolving
        // and sweeping pair.
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 1.5.dp)
            Spacer(Modifier.width(8.dp))
            Text(it, color = muted, fontSize = 12.sp, modifier = Modifier.testTag("carry-provider-note"))
        }
    }

    // Matrix. CarryPanelFacts.drawn picks which sweep's rows are shown, also while sweeping.
    val shown = CarryPanelFacts.drawn(sweep, isSweeping, reading.nodeCarrySweepsByASN, reading.currentASN)
    if (sweep != null && shown != null) {
        // Why some measured cells were withheld from the carrying set (precedes the table).
        NodeCarrySummary.withheldReason(sweep)?.let {
            Text(CarryWords.withheld(it), color = muted, fontSize = 12.sp, modifier = Modifier.testTag("carry-withheld"))
        }
        // How many rows still have no measured number, against the sweep's total.
        val unfinishedCount = NodeCarrySummary.unfinished(sweep)
        // Worked example: 3 unfinished rows in a 12-row sweep pass (3, 12) to
        // CarryWords.unfinished. Zero shows nothing.
        if (unfinishedCount > 0) {
            Text(
                CarryWords.unfinished(unfinishedCount, sweep.rows.size),
                color = ORANGE, fontSize = 12.sp,
                modifier = Modifier.testTag("carry-unfinished")
            )
        }

        // Header row (column names).
        TableHeader()

        // Maps serverID to the live row of the running pass. A row missing from the map draws no
        // in-flight overlay and no outline.
        val flightByID = CarryPanelFacts.flightByID(sweep, isSweeping)
        // Ping-nearest first.
        val rows = NodeCarryOrder.byPing(shown.rows, rtt, servers)

        // weight(1f) gives the list the height left under the notes and header. The bottom padding
        // keeps the last row clear of the floating bar.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = state,
            contentPadding = PaddingValues(bottom = floatingBarClearance())
        ) {
            // Rows are keyed by server id; a row missing from byID gets a null server.
            items(rows, key = { it.serverID }) { row ->
                TableRow(row, byID[row.serverID], flightByID[row.serverID]) { onOpen(row.serverID) }
                // One divider follows every row, including the last.
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.opacity(0.35f))
            }
        }
    } else {
        // Shown whenever the sweep or the drawn rows are missing, including while a first pass is
        // running with nothing drawn yet.
        Text("No measurement yet.", color = muted, fontSize = 16.sp, modifier = Modifier.testTag("carry-no-measurement"))
    }
}



/**
 * A muted single-line caption. tabular switches on fixed-width digits, and tag adds a test tag
 * only when given.
 */
@Composable
private fun Caption(text: String, tabular: Boolean = false, tag: String? = null) {
    // Tabular figures keep ticking numbers from shifting width.
    val style =
        if (tabular) {
            LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
        } else {
            LocalTextStyle.current
        }
    Text(
        text = text,
        modifier = if (tag != null) Modifier.testTag(tag) else Modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        maxLines = 1,
        style = style,
    )
}

// Recomposes the content with the current time on every tick.
@Composable
private fun Ticking(content: @Composable (Instant) -> Unit) {
    // Turns the ticking millisecond value into an Instant. Callers wrap only the text that shows
    // an age, so the rest of their layout does not read the time.
    val now = Instant.ofEpochMilli(tickingNow(active = true, clock = System::currentTimeMillis))
    content(now)
}

/**
 * A single-choice row of buttons for any option type. The chosen option is the one equal to
 * selected, and choosing reports the option without changing any state itself.
 */
@Composable
private fun <T> Segments(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    tag: (T) -> String,
    onChoose: (T) -> Unit,
) {
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // itemShape uses index and count so only the first and last buttons get the rounded outer
        // ends.
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option == selected,
                onClick = { onChoose(option) },
                shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
                modifier = Modifier.testTag(tag(option)),
                icon = {},
                label = { Text(label(option), fontSize = 13.sp, maxLines = 1) },
            )
        }
    }
}


/**
 * Shared header: group names above their columns and column names beneath, each row starting with a
 * spacer of the name width so the columns line up with the cells below.
 */
@Composable
private fun TableHeader() {
    // Group names are drawn muted, and column names a further step fainter.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The first way of each group carries the group name.
    val groupStarts = HashSet<NodeCarryBar.Way>()
    var last: String? = null
    // Ways are walked in entry order, and a way starts a group when its group differs from the one
    // before. Worked example: groups A, A, B, B, A mark ways 0, 2 and 4, so a group that comes
    // back after another is named again.
    for (w in NodeCarryBar.Way.entries) { if (w.group != last) groupStarts.add(w); last = w.group }
    // These columns line up with the cells below only while rows use the same NAME_WIDTH and GAP,
    // and while NodeCarryBar.cells yields one cell per way in entry order.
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
            // The spacer takes the place of the name column in each row.
            Spacer(Modifier.width(NAME_WIDTH))
            // Every way gets a weighted box even when it carries no name, so the weights match the
            // cell columns below.
            NodeCarryBar.Way.entries.forEach { way ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Only ways that start a group show text. The others leave their box empty.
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
            // The same spacer as row 1, so the column names sit under the group names.
            Spacer(Modifier.width(NAME_WIDTH))
            // One weighted text per way, giving equal column widths that match the cells in each
            // TableRow.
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




@Composable
internal fun TableRow(row: NodeCarryRow, server: Server?, live: NodeCarryRow?, onClick: (() -> Unit)?) {
    // A null onClick leaves the row without a click handler. The node page passes null for its own
    // row.
    val rowModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // The outer Box exists so the in-flight outline can match the row's size and be drawn over it.
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(rowModifier)
                .testTag(CarryTags.row(row.serverID))
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(GAP),
            verticalAlignment = Alignment.Top,
        ) {
            // The name column has the fixed NAME_WIDTH, and the cells share what is left.
            NameColumn(row = row, server = server)
            // An active row shows one text, weighted to take the whole cell area, instead of a bar
            // per way.
            if (row.isActive) {
                Text(
                    text = "you are on it \u2014 not measured",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f).padding(top = 2.dp),
                )
            } else {
                // One BarCell per cell. inFlight picks the matching cell of the live row, if any,
                // to draw over the measured one.
                for (cell in NodeCarryBar.cells(row)) {
                    BarCell(
                        cell,
                        NodeCarryBar.inFlight(cell.way, live),
                        modifier = Modifier
                            .weight(1f)
                            .testTag(CarryTags.cell(row.serverID, cell.way)),
                    )
                }
            }
        }
        // One outline over the whole row while its measurement is in flight.
        if (live != null && live.isMeasuring) {
            // Composed after the Row, so the border is drawn on top. It appears only while a live
            // row exists and reports isMeasuring.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(
                        BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)),
                        RoundedCornerShape(8.dp),
                    ),
            )
        }
    }
}




/**
 * The name column of a carry row: the server title, the verdict word in its tone colour with the
 * measured duration beside it when there is one, and the host label when there is one.
 */
@Composable
private fun NameColumn(row: NodeCarryRow, server: Server?) {
    // The quieter colour for the duration and the host label.
    val quiet = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier = Modifier.width(NAME_WIDTH),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // Two lines at most, so long titles wrap once before ellipsizing within the fixed width.
        Text(
            CarryPanelFacts.title(row, server),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The verdict word comes from the row. Its colour comes from mapping the word to a tone
        // and the tone to a palette colour.
        val word = NodeCarryVerdict.word(row)
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Each row's word carries its own test tag, built from the server id.
            Text(
                word.rawValue,
                modifier = Modifier.testTag(CarryTags.rowWord(row.serverID)),
                color = toneColour(CarryPanelFacts.wordTone(word)),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            // Nothing is drawn beside the word when the row has no measured duration.
            row.measuredMs?.let { ms ->
                // Tabular figures keep the duration from jittering as it updates.
                Text(
                    NodeCarryCard.duration(ms),
                    color = quiet,
                    fontSize = 11.sp,
                    maxLines = 1,
                    style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                )
            }
        }
        // The host line appears only when CarryPanelFacts gives a label for this server. A null
        // server is passed on as it is.
        CarryPanelFacts.hostLabel(server)?.let { host ->
            Text(
                host,
                modifier = Modifier.testTag(CarryTags.rowHost(row.serverID)),
                color = quiet,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}





/**
 * Draws a track with one or two filled bars and a caption under it. The caption, its colour and
 * the spoken description follow the overlay cell when there is one.
 */
@Suppress("LongMethod")
@Composable
private fun BarCell(cell: NodeCarryBar.Cell, onTop: NodeCarryBar.Cell?, modifier: Modifier) {
    // The caption and its colour follow the cell drawn on top, if any.
    val shown = onTop ?: cell
    // The description names the base cell's way but speaks the shown caption. Example:
    // <reportName>: <caption of the overlay> while a cell is in flight.
    Column(
        modifier =
        modifier.semantics(mergeDescendants = true) {
            contentDescription = "${cell.way.reportName}: ${shown.caption}"
        },
    ) {
        // The background track, a faint full-width capsule that the bars fill from the start edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(BAR_HEIGHT)
                .background(MaterialTheme.colorScheme.onSurfaceVariant.opacity(0.15f), CAPSULE),
        ) {
            // With a cell on top, the underlying one is drawn faded beneath it.
            Box(
                modifier = Modifier
                    .fillMaxWidth(cell.fill.toFloat())
                    .fillMaxHeight()
                    .background(
                        barColour(cell.tone).copy(alpha = if (onTop == null) 1f else 0.35f),
                        CAPSULE,
                    ),
            )
            // The overlay is drawn after the base bar, at full colour, with its own fill fraction.
            // A fill of 0.5 covers half the track.
            if (onTop != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(onTop.fill.toFloat())
                        .fillMaxHeight()
                        .background(barColour(onTop.tone), CAPSULE),
                )
            }
        }
        // Fixed gap between the bar and its caption.
        Spacer(modifier = Modifier.height(4.dp))
        // tnum keeps drifting digits from jostling.
        Text(
            text = shown.caption,
            color = captionColour(shown.tone),
            fontSize = 10.sp,
            maxLines = 2,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
    }
}

@Composable
private fun barColour(tone: NodeCarryBar.Tone): Color = when (tone) {
    // A cell with no tone draws no visible bar, only the track.
    NodeCarryBar.Tone.None -> Color.Transparent
    NodeCarryBar.Tone.Measuring -> MaterialTheme.colorScheme.primary
    NodeCarryBar.Tone.Passed -> GREEN
    NodeCarryBar.Tone.Failed -> RED
    NodeCarryBar.Tone.Ours -> YELLOW
}

@Composable
private fun captionColour(tone: NodeCarryBar.Tone): Color = when (tone) {
    // Transparent text would be invisible, so a toneless caption falls back to the muted colour
    // while every other tone reuses its bar colour.
    NodeCarryBar.Tone.None -> MaterialTheme.colorScheme.onSurfaceVariant
    else -> barColour(tone)
}

/** Foreground tint for a carry tone. */
@Composable
private fun toneColour(tone: CarryTone): Color = when (tone) {
    // Exhaustive over CarryTone. Partial has no bar colour of its own and is drawn in orange.
    CarryTone.Passed -> GREEN
    CarryTone.Failed -> RED
    CarryTone.Ours -> YELLOW
    CarryTone.Partial -> ORANGE
    CarryTone.Quiet -> MaterialTheme.colorScheme.onSurfaceVariant
    // Active uses the primary colour, the same one used for measuring bars.
    CarryTone.Active -> MaterialTheme.colorScheme.primary
}



// The node page: top bar, held reason, identity line, table, card and three views for one node.
@Composable
private fun CarryNodePage(
    sweep: NodeCarrySweep?,
    serverID: Long,
    server: Server?,
    heldReason: String?,
    onRecheck: ((Long) -> Unit)?,
    three: ThreeViews,
    onBack: () -> Unit,
) {
    // The first row with this id, or null when there is no sweep or the node has left it. Null
    // shows the node-gone text.
    val row = sweep?.rows?.firstOrNull { it.serverID == serverID }
    Column(modifier = Modifier.fillMaxSize().testTag("carry-node-page")) {
        // Title fallback: the row's page title, then the server's place name, then its name, then
        // an empty string.
        PageTopBar(
            row?.let { CarryPanelFacts.pageTitle(it, server) } ?: server?.placeName ?: server?.name ?: "",
            "carry-node-back",
            onBack,
        ) {
            // A recheck is offered only for a node that is not active.
            if (onRecheck != null && row != null && !row.isActive) {
                // The click lambda is remembered per callback and row, so it always rechecks the
                // row currently shown.
                IconButton(
                    onClick = remember(onRecheck, row) { { onRecheck(row.serverID) } },
                    modifier = Modifier.testTag("carry-recheck"),
                ) {
                    // The button carries no spoken label, only its test tag.
                    Icon(Icons.Filled.Refresh, contentDescription = null)
                }
            }
        }
        // The whole body scrolls, and its bottom padding keeps the last content clear of the
        // floating bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .padding(bottom = floatingBarClearance()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Null for nodes opened from the cache, so no held note appears there.
            if (heldReason != null) {
                Text(
                    heldReason,
                    modifier = Modifier.testTag("carry-held"),
                    color = ORANGE,
                    fontSize = 12.sp,
                )
            }
            if (row != null) {
                // The identity line is built from the row and server and stands above the
                // single-row table.
                Text(
                    NodeCarryCard.identityLine(row, server),
                    modifier = Modifier.testTag("carry-identity"),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                // No live row and no click, so this single row draws no in-flight overlay, no
                // outline and is not tappable.
                TableRow(row, server, null, null)
                CardView(row, server)
                Spacer(Modifier.height(4.dp))
                // Only this node's rows are pulled from the three sources.
                ThreeView(three, row.serverID)
            } else {
                Text(
                    "This node is no longer in the list.",
                    modifier = Modifier.testTag("carry-node-gone"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp,
                )
            }
        }
    }
}



// Card with a node's parameter rows, split by dividers between groups.
@Composable
private fun CardView(row: NodeCarryRow, server: Server?) {
    // The card's faint background matches the tint strength used for bar tracks elsewhere.
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.onSurfaceVariant.opacity(0.07f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The active node is not measured; explain why.
        if (row.isActive) {
            // Shown above the parameters only for the active node.
            Text(
                "You are connected to this node, so it is not measured: a handshake from here would move its endpoint and drop your session, and everything else would measure the tunnel rather than the road to it.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
        Column {
            // Parameters arrive already grouped. Order inside the list decides where the dividers
            // fall.
            val params = NodeCarryCard.parameters(row, server)
            params.forEachIndexed { i, p ->
                // The first row of each group starts a new group.
                val groupBreak = i == 0 || params[i - 1].group != p.group
                if (i > 0 && groupBreak) {
                    HorizontalDivider(Modifier.padding(vertical = 3.dp), color = MaterialTheme.colorScheme.outlineVariant.opacity(0.35f))
                }
                // Group names show only on the first line of each group. Test tags are
                // index-based, so reordering parameters changes which tag names which line.
                ParameterLine(p, groupBreak, CarryTags.parameter(i))
            }
        }
    }
}



// One parameter line of the carry panel: group, name and status on the first
// row, then value and sentence underneath when there is any.
@Composable
private fun ParameterLine(parameter: NodeCarryCard.Parameter, showsGroup: Boolean, tag: String) {
    // The dim colour is shared by the group slot, quiet names and the sentence.
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // Quiet statuses dim the name and value instead of colouring them by status.
    val quiet = isQuiet(parameter.status)
    val statusTint = statusColour(parameter.status)

    // The sentence is shown only when it says more than the bare value.
    val showsSentence = parameter.sentence.isNotEmpty() && parameter.sentence != parameter.value

    // Merged, so a screen reader announces the line as one description
    // (group, name, status, value, sentence) instead of hopping between the
    // separate text nodes.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .semantics(mergeDescendants = true) {
                // The description always joins all five parts in this order, whatever is shown on
                // screen.
                contentDescription = buildString {
                    append(parameter.group)
                    append(' ')
                    append(parameter.name)
                    append(": ")
                    append(parameter.status.rawValue)
                    append(". ")
                    append(parameter.value)
                    append(". ")
                    append(parameter.sentence)
                }
            }
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // An empty group text still takes the 54 dp slot, so names line up between the first
            // line of a group and the rest.
            Text(
                text = if (showsGroup) parameter.group else "",
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                color = dim,
                modifier = Modifier.width(54.dp),
            )
            // The name takes the width left between the group slot and the status.
            Text(
                text = parameter.name,
                fontSize = 12.sp,
                color = if (quiet) dim else MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
            // The status word sits at the line's end in its status colour, on a single line.
            Text(
                text = parameter.status.rawValue,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = statusTint,
                maxLines = 1,
            )
        }

        // A detail line under the name, only built when there is a value or a
        // sentence to show.
        if (parameter.value.isNotEmpty() || showsSentence) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The same 54 dp as the group slot, so the detail lines sit under the name.
                Spacer(Modifier.width(54.dp))
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    if (parameter.value.isNotEmpty()) {
                        // A quiet value is dimmed further. Any other value takes the status
                        // colour.
                        Text(
                            text = parameter.value,
                            fontSize = 12.sp,
                            style = LocalTextStyle.current
                                .copy(fontFeatureSettings = "tnum"),
                            color = if (quiet) dim.opacity(0.8f) else statusTint,
                        )
                    }
                    if (showsSentence) {
                        // Drawn under the value in the dim colour.
                        Text(
                            text = parameter.sentence,
                            fontSize = 11.sp,
                            color = dim,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Must list the same statuses as the dim branch of statusColour, or a line would be dimmed while
 * its status word is coloured, or the reverse.
 */
private fun isQuiet(status: NodeCarryCard.Status): Boolean =
    when (status) {
        NodeCarryCard.Status.Waiting, NodeCarryCard.Status.Withheld, NodeCarryCard.Status.Skipped,
        NodeCarryCard.Status.NoSuchDoor, NodeCarryCard.Status.NotReached,
            -> true

        else -> false
    }



/**
 * Written without an else, so adding a Status case fails to compile until it is given a colour
 * here.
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
    // Read once here, so the effect keys and the server line's known check use the same values.
    val currentASN = views.currentASN
    val country = views.country
    // Ask the server about this node once the network's ASN and country are known.
    LaunchedEffect(currentASN, country) {
        // Runs again whenever the ASN or country changes, and does nothing until both are known.
        // refresh is false here, unlike ServerView's retries.
        if (currentASN != null && country != null) views.model.ask(country, currentASN, false, views.question)
    }

    // This phone's last pass row for the node. The cache view's remembered row is looked up from
    // the remembered sweep the same way.
    val mine = views.pass?.rows?.firstOrNull { it.serverID == serverID }
    val remembered = views.memory?.rows?.firstOrNull { it.serverID == serverID }
    // Both are read from the shared asker, so the server line updates when its answer lands.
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
            // The header and subtitle sit above a TableHeader, so the three lines below line up
            // with the sweep tables.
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
        // The same header as the sweep tables, so the three lines' cells line up under it.
        TableHeader()

        // This network: the last check THIS phone ran.
        ThreeLine(
            "This network",
            views.pass?.let { sweep -> { now: Instant -> RelativeAge.text(sweep.startedAt, now) } },
            NodeCarryNodeThree.time(mine),
        ) {
            // The row is passed as its own overlay only while a pass runs. Otherwise no overlay is
            // drawn.
            if (mine != null) CheckCells(this, mine, if (views.isSweeping) mine else null)
            else Quiet(CarryWords.NO_MEASUREMENT)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.opacity(0.35f))

        // Cache: what this phone remembers of the node on THIS network.
        ThreeLine(
            "Cache",
            views.memory?.let { memory -> { now: Instant -> RelativeAge.text(memory.startedAt, now) } },
            NodeCarryNodeThree.cacheTime(remembered, views.pass, serverID, currentASN),
        ) {
            if (remembered != null) CheckCells(this, remembered, null) else Quiet(CarryWords.NO_MEASUREMENT)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.opacity(0.35f))

        // Server: what everybody on the operator got.
        ThreeLine("Server", null, null) {
            // True only when both the ASN and the country are known, which is when the asking
            // effect above can run.
            ServerCells(picture, failure, currentASN != null && country != null, serverID)
        }
    }
}



/**
 * One line of the three views: a fixed-width label column with an optional ticking age and a
 * duration, then the caller's cells.
 */
@Composable
private fun ThreeLine(
    label: String,
    seen: ((Instant) -> String)?,
    age: Long?,
    cells: @Composable RowScope.() -> Unit,
) {
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // Merged so a screen reader reads the whole row as one node. The detail text is
    // written relative to the moment it is drawn, so it ticks along.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(GAP),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.width(NAME_WIDTH),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // Only this text is wrapped in Ticking, so only it follows the clock.
            if (seen != null) {
                Ticking { now ->
                    Text(
                        text = seen(now),
                        color = dim,
                        fontSize = 11.sp,
                        maxLines = 2,
                    )
                }
            }
            // The duration comes from NodeCarryCard.duration, in tabular figures.
            if (age != null) {
                Text(
                    text = NodeCarryCard.duration(age),
                    style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                    color = dim,
                    fontSize = 11.sp,
                )
            }
        }
        // The cells take the row's remaining width through the weights they set themselves.
        cells()
    }
}


/** Every way a node was measured, and how far into each one the sweep has got. */
@Composable
private fun CheckCells(
    scope: RowScope,
    row: NodeCarryRow,
    taking: NodeCarryRow?,
) {
    // The node in use is not measured.
    if (row.isActive) {
        // An active row draws one quiet line across the cell area and returns before any bar is
        // built.
        with(scope) { Quiet("you are on it \u2014 not measured") }
        return
    }

    // One cell per way, the same list TableRow draws, so these line up under TableHeader.
    val cellsCarried = NodeCarryBar.cells(row)
    cellsCarried.forEach { cell ->
        val nodeInFlight = NodeCarryBar.inFlight(cell.way, taking)
        // Each cell is weighted equally, matching the header columns.
        BarCell(cell, nodeInFlight, with(scope) { Modifier.weight(1f) })
    }
}





/**
 * The server cells of one carry row: the picture's table cells when there are any,
 * otherwise a quiet line telling why there is nothing to show yet.
 */
@Composable
private fun RowScope.ServerCells(
    picture: OperatorPicture?,
    failure: String?,
    networkKnown: Boolean,
    serverID: Long,
) {
    // The picture wins over a failure. A failure is shown only when no picture has arrived.
    if (picture != null) {
        // Null means the picture has no entry for this server, which is shown as nobody having
        // measured it over the picture's days.
        val cells = OperatorPictureRows.tableCells(picture, serverID)
        if (cells != null) {
            for (cell in cells) ServerCell(cell, Modifier.weight(1f))
        } else {
            Quiet(CarryWords.nobodyMeasuredNode(picture.asn, picture.days))
        }
        return
    }
    // return inside the inline let leaves ServerCells, so nothing after it is drawn.
    failure?.let { Quiet(it); return }
    // Without an ASN and country no ask can run, so this says why instead of spinning.
    if (!networkKnown) {
        Quiet("The network is not known yet.")
    } else {
        // Otherwise the ask is taken to be in flight, shown as a spinner across the cell area.
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 1.5.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Asking the server…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Weighted to take the rest of the row, so it only works inside a RowScope next to a fixed-width
 * name column.
 */
@Composable
private fun RowScope.Quiet(text: String) {
    Text(
        text = text,
        modifier = Modifier.weight(1f).padding(top = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
}

/**
 * The provider's remembered rows: a note while the network is unknown or nothing
 * is remembered yet, otherwise a header and the scrolling list of rows.
 */
@Composable
private fun ColumnScope.CacheView(
    memory: NodeCarrySweep?,
    currentASN: Long?,
    providerName: String?,
    servers: List<Server>,
    byID: Map<Long, Server>,
    rtt: Map<Long, Int>,
    cacheList: LazyListState,
    onOpen: (Long) -> Unit,
) {
    // A missing sweep becomes an empty list, so the checks below only test emptiness.
    val rows = memory?.let { NodeCarryCacheFacts.rows(it) } ?: emptyList()
    // An unknown ASN wins over everything, even a remembered sweep.
    if (currentASN == null) {
        Note(
            "Finding out which network this is",
            "The memory is kept per provider, and this one is not known yet.",
            true,
        )
    } else if (memory != null && rows.isNotEmpty()) {
        // A remembered sweep with at least one row shows its head, the provider line, the header
        // and the list.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The head is inside Ticking because it includes the sweep's age.
            Ticking { now -> cacheRowContent(memory, now) }
            Text(
                text = CarryWords.cacheAbout(CarryWords.providerLabel(currentASN, providerName)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        TableHeader()
        // Same layout as the network list: the remaining height and bottom clearance for the
        // floating bar.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = cacheList,
            contentPadding = PaddingValues(bottom = floatingBarClearance()),
        ) {
            // Rows are keyed by server id so each row keeps its place and state across updates.
            items(items = NodeCarryOrder.byPing(rows, rtt, servers), key = { it.serverID }) { row ->
                TableRow(row, byID[row.serverID], null) { onOpen(row.serverID) }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.opacity(0.35f))
            }
        }
    } else {
        // A known network with no sweep, or with a sweep that gives no rows, shows this note.
        Note(
            "Nothing remembered on this network",
            "The first check here fills this: every node's last answer on this provider, kept from check to check.",
        )
    }
}



@Composable
private fun cacheRowContent(sweep: NodeCarrySweep, now: Instant) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The head takes the leftover width and ellipsizes on one line, so the carry line after it
        // is never pushed off.
        Text(
            CarryWords.cacheHead(NodeCarryCacheFacts.measuredLine(sweep), RelativeAge.text(sweep.startedAt, now)),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.weight(1f).testTag("carry-cache-head"),
        )
        // The head takes the leftover width, which pins the carry line to the row's end when the
        // head is short.
        Spacer(Modifier.width(8.dp))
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
 * Asks the server for the operator's picture of the current network, then shows a note, or the
 * head and the server table, depending on what is known so far.
 */
@Composable
private fun ColumnScope.ServerView(
    ask: OperatorPictureAsk,
    country: String?,
    currentASN: Long?,
    resolving: Boolean,
    providerName: String,
    servers: List<Server>,
    memory: Map<Long, NodeCarrySweep>,
    rtt: Map<Long, Int>,
    question: suspend (String, Long) -> OperatorPicture,
) {
    // Counts the retries; any value above zero asks the server again.
    var again by rememberSaveable { mutableIntStateOf(0) }
    // When set and the network has been measured here, the table shows only differing rows. It is
    // saved with the retry counter.
    var differs by rememberSaveable { mutableStateOf(false) }

    // The first run asks with refresh false. Each Retry or Ask again raises the counter, which
    // relaunches this effect with refresh true. Example: 0 gives false, 1 gives true.
    LaunchedEffect(currentASN, country, again) {
        val asn = currentASN ?: return@LaunchedEffect
        val cc = country ?: return@LaunchedEffect
        ask.ask(cc, asn, refresh = again > 0, question)
    }

    val picture = ask.picture
    val failure = ask.failure

    // Branch order matters: network facts first, then the picture, then a failure, then the
    // in-flight note. A picture hides a failure.
    when {
        // A missing country counts as still being found only while providers are resolving.
        currentASN == null || (country == null && resolving) ->
            Note(
                "Finding out which network this is",
                "The picture is asked for by this network's operator, and it is not known yet.",
                busy = true,
                retry = null,
            )
        // With the country still missing after resolving, nothing is asked and no retry is
        // offered.
        country == null ->
            Note(
                "No picture from the server",
                "The server is not asked about this network: its country was not named at Central's own door.",
                busy = false,
                retry = null,
            )
        picture != null -> {
            // Looked up by the picture's own ASN, so the comparison uses the sweep for the network
            // the picture is about.
            val sweep = memory[picture.asn]
            val rows = OperatorPictureRows.build(picture, servers, sweep, rtt)
            val name = CarryWords.providerLabel(picture.asn, providerName)
            when {
                // An empty row list offers a retry that raises the counter.
                rows.isEmpty() ->
                    Note(
                        "Nobody on this operator has measured yet",
                        CarryWords.nobody(name, picture.days),
                        busy = false,
                        retry = { again++ },
                    )
                else -> {
                    val measured = sweep != null
                    // The tally counts all rows, so the head's numbers stay the same when the
                    // differing filter is on.
                    val wholeTally = OperatorPictureRows.tally(rows)
                    val fetchedAt = ask.askedAt
                    // Example: the filter is on but this network has no sweep here, so every row
                    // is still shown.
                    val shown = if (differs && measured) rows.filter { it.differs } else rows
                    ServerHead(
                        picture = picture,
                        label = name,
                        tally = wholeTally,
                        compared = measured,
                        askedAt = fetchedAt,
                        onlyDiffering = differs,
                        onOnlyDiffering = { differs = it },
                        reload = { again++ },
                    )
                    ServerTableHeader()
                    // Rows are keyed by their id.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentPadding = PaddingValues(bottom = floatingBarClearance()),
                    ) {
                        // Rows are keyed by their id, so the list keeps each row's place across
                        // refreshes.
                        items(shown, key = { it.id }) { row ->
                            ServerRow(row)
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.opacity(0.35f))
                        }
                        // The no-differences text is added only when filtering leaves the list
                        // empty.
                        if (shown.isEmpty()) {
                            item {
                                Text(
                                    modifier = Modifier.padding(14.dp),
                                    text = stringResource(R.string.carry_server_no_diffs),
                                    style = MaterialTheme.typography.bodySmall,
                                    fontStyle = FontStyle.Italic,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
        failure != null ->
            Note(
                "No picture from the server",
                failure,
                busy = false,
                retry = { again++ },
            )
        else ->
            // The request is in flight and nothing has come back yet.
            Note(
                "Asking the server",
                "What everybody on this operator measured.",
                busy = true,
                retry = null,
            )
    }
}



// Heading of one server: the carry tallies, the "asked" age line and the compared or
// not-compared note.
@Composable
private fun ServerHead(
    picture: OperatorPicture,
    label: String,
    tally: OperatorPictureRows.Tally,
    compared: Boolean,
    askedAt: Instant?,
    onlyDiffering: Boolean,
    onOnlyDiffering: (Boolean) -> Unit,
    reload: () -> Unit,
) {
    // The muted colour for the explanation, age line and notes.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier = Modifier.fillMaxWidth().testTag("carry-server-head"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Headline: the carry count for others, set big.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The number comes from tally.carryForOthers and is drawn large in tabular figures,
            // beside the node-count words.
            Text(
                tally.carryForOthers.toString(),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            )
            Text(
                CarryWords.ofNodes(tally.nodes),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        // A line from the provider label and the picture's day span.
        Text(CarryWords.howOften(label, picture.days), fontSize = 12.sp, color = muted)

        // The age line ticks through [Ticking]; Ask again sits on the same line.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No age line until the asker has a time. Ask again is shown either way.
            if (askedAt != null) Ticking { now ->
                Text(CarryWords.asked(RelativeAge.text(askedAt, now)), fontSize = 12.sp, color = muted)
            }
            Text(
                "Ask again",
                modifier = Modifier
                    .clickable(onClick = reload)
                    .testTag("carry-ask-again"),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // The comparison block needs a sweep of this network on this phone. Without one, a
        // not-compared line takes its place.
        if (compared) {
            Text(
                "Your check against theirs",
                modifier = Modifier.padding(top = 2.dp),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = muted,
            )
            // Both tally lines use the same colours as the differs marks in ServerCell, so each
            // count matches its cells.
            TallyLine("you: cut", RED, tally.cutForMe, CarryWords.cutLine(tally.cutForMe))
            TallyLine("you: ok", GREEN, tally.carriedForMe, CarryWords.okLine(tally.carriedForMe))
            // Each button only reports the wanted filter value. The state lives in ServerView.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                serverHeadSegments(onlyDiffering, onOnlyDiffering, tally)
            }
        } else {
            Text(
                "Not compared: this network has not been measured on this phone yet.",
                fontSize = 12.sp,
                color = muted,
            )
        }
    }
}




/**
 * 表头那行的两个段。
 *  - 「全部节点」: 没开过滤时选中
 *  - 「仅差异节点」: 开过滤时选中,标签带差异节点数
 */

@Composable
private fun SingleChoiceSegmentedButtonRowScope.serverHeadSegments(
    onlyDifferingNodes: Boolean,
    onOnlyDifferingNodesChange: (Boolean) -> Unit,
    tally: OperatorPictureRows.Tally,
) {
    // Both buttons report through the same callback, so the parent decides what is shown.
    SegmentedButton(
        selected = !onlyDifferingNodes,
        onClick = { onOnlyDifferingNodesChange(false) },
        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
        modifier = Modifier.testTag("carry-all-nodes"),
        icon = {},
        label = { Text(CarryWords.ALL_NODES, fontSize = 13.sp) },
    )
    // The label includes the differing-node count from the tally.
    SegmentedButton(
        selected = onlyDifferingNodes,
        onClick = { onOnlyDifferingNodesChange(true) },
        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
        modifier = Modifier.testTag("carry-only-differing"),
        icon = {},
        label = { Text(CarryWords.onlyDiffering(tally.differingNodes), fontSize = 13.sp, maxLines = 1) },
    )
}

/** 服务器分类计数行:着色标签 + 大数字 + 说明文字。 */

@Composable
private fun TallyLine(word: String, colour: Color, count: Int, text: String) {
    // One tally line: a coloured word pill, the count in bold tabular figures, then the
    // explanation text.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The pill tint uses the same 0.14 alpha as the differs background in ServerCell.
        Text(
            word,
            modifier = Modifier
                .background(colour.copy(alpha = 0.14f), RoundedCornerShape(5.dp))
                .padding(horizontal = 5.dp, vertical = 2.dp),
            color = colour,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "$count",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            // 计数用 tnum 等宽数字保持稳定宽度
            style = LocalTextStyle.current
                .copy(fontFeatureSettings = "tnum"),
        )
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

/**
 * 服务器表头:只画静态路段分类([OperatorPictureRows.Road] 的分组文案,无悬停交互)。
 *
 * 版式:左侧占位槽盖住服务器名列,让分类行跟下面的节点格子左对齐。
 */

@Composable
private fun ServerTableHeader() {
    // Columns line up with ServerRow only while each row's cells come in the same order as
    // OperatorPictureRows.roads, one per road.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(GAP),
        verticalAlignment = Alignment.Top,
    ) {
        // Takes the place of the identity column so the road names sit over the cells.
        Spacer(Modifier.width(NAME_WIDTH))
        for (road in OperatorPictureRows.roads) {
            Text(
                road.way.group,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}



/**
 * The operator panel: one row per server, with an identity column followed by
 * one cell per observable. The view is a pure function of its inputs: the row
 * data comes from [OperatorPictureRows] and the server title and host label
 * from [CarryPanelFacts].
 */

// Horizontal layout constants.

@Composable
fun ServerRow(row: OperatorPictureRows.Row) {
    // Uses the same NAME_WIDTH and GAP as TableRow, so the server table and the sweep tables share
    // one grid.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            // Merge the row's children into one focusable element so TalkBack
            // does not read each cell separately.
            .semantics(mergeDescendants = true) { }
            .testTag(CarryTags.serverRow(row.id)),
        horizontalArrangement = Arrangement.spacedBy(GAP),
        verticalAlignment = Alignment.Top
    ) {
        // Identity column: name over host label.
        Column(
            modifier = Modifier.width(NAME_WIDTH),
            verticalArrangement = Arrangement.spacedBy(1.dp)
        ) {
            Text(
                text = CarryPanelFacts.title(row.server),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            CarryPanelFacts.hostLabel(row.server)?.let { host ->
                Text(
                    text = host,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // One weighted cell per entry in row.cells, following the roads header above.
        row.cells.forEach { cell -> ServerCell(cell = cell, modifier = Modifier.weight(1f)) }
    }
}




@Composable
private fun ServerCell(cell: OperatorPictureRows.Cell, modifier: Modifier) {
    // The share is a fraction of the operator's measurements. Null means nobody measured this way.
    val frac = cell.share
    // Thresholds: 0.8 and above is green, 0.2 and below is red, anything between is orange.
    // Example: 0.85 green, 0.5 orange, 0.2 red, null muted.
    val tone = when {
        frac == null -> MaterialTheme.colorScheme.onSurfaceVariant
        frac >= 0.8 -> GREEN
        frac <= 0.2 -> RED
        else -> ORANGE
    }
    // A cut mark pairs with red and a carried mark with green. No difference draws no mark.
    val differs = when (cell.differs) {
        OperatorPictureRows.Differs.CutForMe -> "you: cut" to RED
        OperatorPictureRows.Differs.CarriedForMe -> "you: ok" to GREEN
        OperatorPictureRows.Differs.No -> null
    }
    // The tinted background and 3 dp padding appear only on cells with a mark, so unmarked cells
    // keep the plain grid.
    Column(
        modifier
            .background(
                differs?.second?.copy(alpha = 0.14f) ?: Color.Transparent,
                RoundedCornerShape(6.dp),
            )
            .padding(if (differs == null) 0.dp else 3.dp)
            .semantics(mergeDescendants = true) {
                // Example: <group>: nobody measured for a null share, or <group>: <percent>, you:
                // cut for a marked cell.
                contentDescription =
                    cell.way.group + ": " +
                        (frac?.let { CarryWords.percent(it) } ?: "nobody measured") +
                        (differs?.let { ", " + it.first } ?: "")
            },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Share bar: the filled part is the cell's share, drawn in its tone.
        Box(
            Modifier
                .fillMaxWidth()
                .height(BAR_HEIGHT)
                .background(
                    MaterialTheme.colorScheme.onSurfaceVariant.opacity(0.15f),
                    CAPSULE,
                ),
        ) {
            // A null share fills nothing, leaving only the track.
            Box(
                Modifier
                    .fillMaxWidth(frac?.toFloat() ?: 0f)
                    .fillMaxHeight()
                    .background(tone, CAPSULE),
            )
        }
        // A dash stands in for a missing share.
        Text(
            frac?.let { CarryWords.percent(it) } ?: "—",
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            color = tone,
            maxLines = 1,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
        // How the operator's own record differs from the others, if it does.
        differs?.let { (words, color) ->
            Text(words, fontSize = 10.sp, color = color, maxLines = 2)
        }
    }
}



// Title line with an optional spinner, a body text and an optional retry button.
@Composable
private fun Note(
    title: String,
    text: String,
    busy: Boolean = false,
    retry: (() -> Unit)? = null,
) {
    // A titled note with an optional spinner and an optional Retry button.
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spinner goes before the title only while busy.
            if (busy) {
                CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("carry-note-title"),
            )
        }
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
            modifier = Modifier.testTag("carry-note-text"),
        )
        // No Retry button is drawn when retry is null.
        if (retry != null) {
            TextButton(onClick = retry, modifier = Modifier.testTag("carry-note-retry")) {
                Text("Retry")
            }
        }
    }
}

/**
 * Each getter reads ZrPalette.current on every access, so these colours can be read only from
 * composable code and follow whatever palette is provided there.
 */
private val GREEN: Color @Composable get() = ZrPalette.current.green
private val RED: Color @Composable get() = ZrPalette.current.red
private val YELLOW: Color @Composable get() = ZrPalette.current.yellow
private val ORANGE: Color @Composable get() = ZrPalette.current.orange
