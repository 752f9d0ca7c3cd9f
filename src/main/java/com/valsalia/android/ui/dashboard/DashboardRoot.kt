package com.valsalia.android.ui.dashboard

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.ButtonAction
import com.valsalia.android.ui.ConnectStep
import com.valsalia.android.ui.Hero
import com.valsalia.android.ui.ServerRow
import com.valsalia.android.ui.access.AccessBanner
import com.valsalia.android.ui.access.rememberAccessNow
import com.valsalia.android.ui.brand.BrandWordmark
import com.valsalia.android.ui.brand.WordmarkSize
import com.valsalia.android.ui.brand.RailGlyph
import com.valsalia.android.ui.brand.heroRing
import com.valsalia.android.ui.connectButton
import com.valsalia.android.ui.connection.ConnectionPage
import com.valsalia.android.ui.connection.ConnectionPageTags
import com.valsalia.android.ui.connection.ConnectionWords
import com.valsalia.android.ui.egress.IPAddressTile
import com.valsalia.android.ui.firstload.FirstLoad
import com.valsalia.android.ui.firstload.FirstLoadPlate
import com.valsalia.android.ui.heroStatus
import com.valsalia.android.ui.heroTarget
import com.valsalia.android.ui.home.BetaHomeNodesUi
import com.valsalia.android.ui.journal.JournalPage
import com.valsalia.android.ui.journal.JournalRailButton
import com.valsalia.android.ui.measure.NamesBanner
import com.valsalia.android.ui.messages.MessagesScreen
import com.valsalia.android.ui.motion.ScreenMoves
import com.valsalia.android.ui.motion.rememberAnimatorScale
import com.valsalia.android.ui.rememberBusySince
import com.valsalia.android.ui.routing.RoutingTile
import com.valsalia.android.ui.routing.RussianRoutingSheet
import com.valsalia.android.ui.routing.routingTileFacts
import com.valsalia.android.ui.session.FleetFace
import com.valsalia.android.ui.settings.AddScreen
import com.valsalia.android.ui.settings.PageTopBar
import com.valsalia.android.ui.settings.SettingsScreen
import com.valsalia.android.ui.sites.ResourcesPage
import com.valsalia.android.ui.sites.SitesOpenTile
import com.valsalia.android.ui.speedtest.SpeedTestScreen
import com.valsalia.android.ui.speedtest.SpeedTestSession
import com.valsalia.android.ui.statusText
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.android.ui.tickingNow
import com.valsalia.android.ui.update.UpdateRow
import com.valsalia.android.ui.update.UpdateState
import com.valsalia.android.central.DeviceNetwork
import com.valsalia.android.ui.carry.CarryPage
import com.valsalia.android.ui.carry.FleetSilenceBanner
import com.valsalia.android.ui.carry.WorkingServersTile
import com.valsalia.android.ui.fleet.AiBriefSheet
import com.valsalia.android.ui.fleet.AiModeModel
import com.valsalia.android.ui.fleet.AiTags
import com.valsalia.android.ui.fleet.AiWords
import com.valsalia.android.ui.fleet.ConnectByPicker
import com.valsalia.android.ui.fleet.CountriesEditSheet
import com.valsalia.android.ui.fleet.CountryChoice
import com.valsalia.android.ui.fleet.ManualCountryModel
import com.valsalia.android.ui.fleet.ManualWords
import com.valsalia.android.ui.fleet.FleetOrderScreen
import com.valsalia.android.ui.fleet.ProviderFace
import com.valsalia.android.ui.recording.RecordRailButton
import com.valsalia.android.ui.recording.RecordingConsentAlert
import com.valsalia.android.ui.recording.RecordingSendSheet
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.logic.AccountPlan
import com.valsalia.core.logic.DashboardGrid
import com.valsalia.core.logic.DashboardRailButton
import com.valsalia.core.logic.DashboardTile
import com.valsalia.core.logic.WorkingServers
import com.valsalia.core.models.ClientMode
import java.time.Instant
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The main route's screen: the tab bar and, on the Dashboard tab, the orb with its rail, the
 * tiles in the layout's order and the pages they open, with the sheets, banners and dialog over
 * them. What it shows is read from [viewModel] and its [DashboardModel]; the steps a connect
 * press asks for go out through [onStep].
 */
@Composable
fun DashboardRoot(viewModel: AppViewModel, onStep: (ConnectStep) -> Unit) {
    // The view model mounts this build's dashboard; without one there is nothing to draw.
    val model = viewModel.dashboard as? DashboardModel ?: return
    Column(Modifier.fillMaxSize().testTag(DashboardTags.ROOT)) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // Each tab's models hear it come on screen and go, as the classic screen's moves told them.
            when (model.tab) {
                DashboardTab.Dashboard -> DashboardTabContent(viewModel, model, onStep)
                DashboardTab.Add -> {
                    DisposableEffect(model) { viewModel.onOpenAddClicked(); onDispose(viewModel.settings.add::onClosed) }
                    // Back steps within the menu first; at its root it returns to the Dashboard tab.
                    BackHandler { if (!viewModel.settings.add.back()) model.select(DashboardTab.Dashboard) }
                    AddScreen(viewModel.settings, onDone = { model.select(DashboardTab.Dashboard) })
                }
                DashboardTab.Notifications -> {
                    DisposableEffect(model) { model.messages.onOpened(); onDispose(model.messages::onClosed) }
                    MessagesScreen(model.messages)
                }
                DashboardTab.Settings -> {
                    DisposableEffect(model) { viewModel.settings.onOpened(); onDispose(viewModel.settings::onTabLeft) }
                    SettingsScreen(viewModel) { model.select(DashboardTab.Dashboard) }
                }
            }
        }
        TabBar(model)
    }
    // Why the last AI press found no node to dial, until it is seen.
    val ai = model.ai
    ai?.refusal?.let { why -> RefusalDialog(why, ai::refusalSeen) }
}

/** The four tabs, the pad gliding under the chosen one, and the unread count on Notifications. */
@Composable
private fun TabBar(model: DashboardModel) {
    val tabs = DashboardTab.entries
    val pad by animateFloatAsState(
        model.tab.ordinal.toFloat(),
        tabPadMotion(rememberAnimatorScale()),
        label = "tab-pad",
    )
    val palette = TilePalette.current
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .background(palette.ground)
            .navigationBarsPadding()
            .height(56.dp)
            .testTag(DashboardTags.TAB_BAR),
    ) {
        val each = maxWidth / tabs.size
        Box(
            Modifier
                .offset(x = each * pad)
                .width(each)
                .fillMaxHeight()
                .padding(6.dp)
                .background(palette.track, RoundedCornerShape(14.dp))
                .testTag(DashboardTags.TAB_PAD),
        )
        Row(Modifier.fillMaxSize()) {
            for (tab in tabs) {
                val unread = if (tab == DashboardTab.Notifications) model.messages.unread else 0
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(role = Role.Tab) { model.select(tab) }
                        .semantics(mergeDescendants = true) {
                            contentDescription = DashboardWords.tabSpoken(tab, unread)
                            selected = tab == model.tab
                        }
                        .testTag(DashboardTags.tab(tab)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        DashboardWords.tab(tab),
                        color = if (tab == model.tab) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        fontWeight = if (tab == model.tab) FontWeight.SemiBold else FontWeight.Medium,
                    )
                    if (unread > 0) {
                        Text(
                            DashboardWords.unreadBadge(unread),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 4.dp, end = 8.dp)
                                .background(palette.red, CircleShape)
                                .padding(horizontal = 5.dp)
                                .testTag(DashboardTags.badge(tab)),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The Dashboard tab: its pages by [DashboardModel.page], the effects that feed the tiles while
 * the tab is on screen, and the sheets the tiles open.
 */
@Composable
private fun DashboardTabContent(viewModel: AppViewModel, model: DashboardModel, onStep: (ConnectStep) -> Unit) {
    DoorsWhileOnScreen(model)
    CountersWhileOnScreen(model.session)
    val sites = model.sites
    val names = model.names
    // One block per model, so the watches keep running across recompositions.
    val measuring = remember(model) {
        suspend {
            coroutineScope {
                sites?.let { launch { it.watch { viewModel.selectedServerID } } }
                names?.let { launch { it.watch() } }
            }
            Unit
        }
    }
    MeasuringWhileOnScreen(measuring)

    val plan = viewModel.shownPlan.orEmpty()
    // The IP tile's address is watched where the plan draws the tile.
    model.egress?.takeIf { model.ipShown(plan) }?.let { LaunchedEffect(it) { it.watch() } }
    val tiles = model.allowedTiles(plan)
    val rail = model.allowedRail(plan, viewModel.homeNodes?.shown == true)
    ScreenMoves(model.page, ::pageMove, Modifier.fillMaxSize()) { page ->
        when (page) {
            DashboardPage.Home -> Home(viewModel, model, tiles, rail.filter {
                model.layout.showsRail(it) && (it != DashboardRailButton.Order || model.ai?.orderOnTheRail(plan, model.layout) == true)
            }, onStep)
            DashboardPage.ApiDoors -> ApiDoorsPage(model)
            DashboardPage.Connection -> ConnectionPage(viewModel, model.connectTrace, model::back)
            DashboardPage.SpeedTest -> model.speedTest?.let { SpeedTestScreen(it, speedTestSession(viewModel), model::back) }
            DashboardPage.Resources -> sites?.let { s ->
                ResourcesPage(
                    sweep = s.sweep,
                    measuring = s.isMeasuring,
                    now = Instant.now(),
                    onRefresh = { s.refresh(viewModel.selectedServerID) },
                    onBack = model::back,
                    through = s.throughSweep,
                    twoColumns = s.measuresThrough,
                    why = s.throughWhy?.text,
                )
            }
            DashboardPage.Log -> model.journal?.let { JournalPage(it, model::back) }
            DashboardPage.Carry -> model.carryShown?.let { reading ->
                val context = LocalContext.current
                CarryPage(
                    model::back, reading, viewModel.servers, viewModel.resourceChecks,
                    viewModel.pingMemory.lastMeasured, { DeviceNetwork(context).fingerprint() },
                    model.operatorPicture ?: { _, _ -> throw CentralClientError.Unauthorized },
                )
            }
            DashboardPage.Order -> model.ai?.let { FleetOrderScreen(it.fleetOrder(), viewModel.servers, model::back) }
        }
    }
    if (model.customising) DashboardEditSheet(model, tiles, rail)
    model.ai?.let { ai -> ai.brief?.let { AiBriefSheet(it, onDone = ai::briefDone) } }
    model.recording?.let { recording ->
        LaunchedEffect(recording) { recording.whileOnScreen() }
        RecordingConsentAlert(recording)
        RecordingSendSheet(recording)
    }
    model.routing?.takeIf { it.sheetOpen }?.let { RussianRoutingSheet(it, viewModel.tunnelState) }
}

/** The home page: wordmark, banners, the orb between its rails, and the tiles. */
@Composable
private fun Home(
    viewModel: AppViewModel,
    model: DashboardModel,
    tiles: List<DashboardTile>,
    rail: List<DashboardRailButton>,
    onStep: (ConnectStep) -> Unit,
) {
    val firstLoad = viewModel.firstLoadState
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 16.dp)
            .testTag(DashboardTags.HOME),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandWordmark(
            WordmarkSize.TITLE,
            AccountPlan.wordmarkSuffix(viewModel.shownPlan),
            Modifier.padding(top = 16.dp).testTag(DashboardTags.WORDMARK),
        )
        if (model.names?.dead == true) NamesBanner()
        model.carryShown?.fleetSilence?.let { FleetSilenceBanner(it) }
        UpdateRow(viewModel.update?.state ?: UpdateState.None, onTap = { onStep(viewModel.onUpdateTapped()) })
        // Until the first load is ready, the plate stands where the orb and tiles go.
        if (firstLoad != FirstLoad.State.Ready) {
            FirstLoadPlate(firstLoad, viewModel::onRetryFirstLoadClicked)
            return@Column
        }
        val access = viewModel.access.status
        AccessBanner(access, rememberAccessNow(access, System::currentTimeMillis))
        model.ai?.let { AiPill(it) }
        Orb(viewModel, model, rail, onStep)
        model.manual?.let { ManualCard(viewModel, it, model.ai?.countries.orEmpty(), onStep) }
        Tiles(viewModel, model, tiles)
    }
}

/**
 * The hero orb, as the connection screen draws it, with the rail buttons on its two sides.
 * Connect goes out with its step; Disconnect and Cancel go straight to the view model.
 */
@Composable
private fun Orb(
    viewModel: AppViewModel,
    model: DashboardModel,
    rail: List<DashboardRailButton>,
    onStep: (ConnectStep) -> Unit,
) {
    val clock = remember { System::currentTimeMillis }
    val state = viewModel.tunnelState
    val error = viewModel.connectError
    val now = tickingNow(state is TunnelState.Connected || state is TunnelState.Connecting, clock)
    // AI mode names the fastest node that works, a chosen country its fastest node, else the chosen one.
    val target = model.ai?.orbTarget ?: model.manual?.orbTarget
        ?: heroTarget(viewModel.shownServer, viewModel.shownHome).takeIf { viewModel.hasConnectTarget }
    // While a press asks the provider, the orb says so and its Cancel calls the press off.
    val ai = model.ai
    val finding = ai?.findingShown(state, viewModel.commandPending) == true
    val busySince = rememberBusySince(if (finding) "connecting" else heroStatus(state, error, viewModel.tunnelFailureWatched), clock)
    val status = if (finding) ProviderFace.findingTheProvider(target.orEmpty(), now, busySince, viewModel.foreignVpn)
        else statusText(state, error, now, viewModel.tunnelFailureWatched, target, foreignVpn = viewModel.foreignVpn, busySince = busySince)
    val button = if (finding) ProviderFace.findingButton(viewModel.signingOut) else connectButton(
        state, viewModel.commandPending, viewModel.hasConnectTarget, viewModel.signingOut,
        connectAllowed = !viewModel.connectBlocked,
    )
    // The step a press produced after the provider's wait is taken here, once.
    val step = ai?.stepAfterTheWait
    LaunchedEffect(step) { if (step != null && ai.takeTheStep(step)) onStep(step) }
    // The first half of the rail stands left of the orb, the rest right of it.
    val leading = rail.take((rail.size + 1) / 2)
    val trailing = rail.drop(leading.size)
    Hero(
        status = status,
        button = button,
        busy = FleetFace.busy(state, viewModel.commandPending),
        pending = viewModel.commandPending,
        onButton = { action ->
            when (action) {
                // AI mode walks; a chosen country walks that country; else the chosen node connects.
                ButtonAction.Connect -> {
                    val node = { model.manual?.orbPress(viewModel::onConnectClicked) ?: viewModel.onConnectClicked() }
                    onStep(model.ai?.orbPress(node) ?: node())
                }
                ButtonAction.Cancel -> if (finding) ai?.callOffThePress() else viewModel.onDisconnectClicked()
                ButtonAction.Disconnect -> viewModel.onDisconnectClicked()
            }
        },
        leadingRail = leading.takeIf { it.isNotEmpty() }?.let { { RailButtons(viewModel, model, it) } },
        trailingRail = trailing.takeIf { it.isNotEmpty() }?.let { { RailButtons(viewModel, model, it) } },
        ringFill = heroRing(state),
    )
}

/** The AI-mode pill over the orb: Manual or AI mode; AI mode tapped while it is on opens the brief. */
@Composable
private fun AiPill(ai: AiModeModel) {
    if (!ai.pillShown) return
    SingleChoiceSegmentedButtonRow {
        listOf(ClientMode.Manual to AiWords.MANUAL, ClientMode.Auto to AiWords.AI_MODE).forEachIndexed { index, (mode, word) ->
            SegmentedButton(
                selected = ai.faceOn == (mode == ClientMode.Auto),
                onClick = { ai.tapPill(mode) },
                shape = SegmentedButtonDefaults.itemShape(index, 2),
                modifier = Modifier.testTag(AiTags.pill(mode.rawValue)),
                icon = {},
                label = { Text(word, maxLines = 1) },
            )
        }
    }
}

/**
 * The manual card under the orb: Connect by Country or Server and, by country, the flags a tap walks
 * through, with the countries' Edit sheet.
 */
@Composable
private fun ManualCard(viewModel: AppViewModel, manual: ManualCountryModel, countries: List<String>, onStep: (ConnectStep) -> Unit) {
    val fleet = manual.fleetCountries(viewModel.servers)
    if (!manual.switchShown(fleet)) return
    val enabled = !viewModel.commandPending
    ConnectByPicker(manual.byCountry, enabled, manual::chooseByCountry)
    if (manual.dialsByCountry) {
        val flags = manual.flags(fleet)
        CountryChoice(flags, manual.caption(flags), enabled, { onStep(manual.tap(it)) }, manual::openEdit)
    } else {
        // By server: the node picker opens from the row naming the chosen node.
        Text(ManualWords.PICK_A_SERVER, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        ServerRow(viewModel.shownServer, viewModel.shownHome, enabled, viewModel::onChooseServerClicked)
    }
    if (manual.sheetStands(fleet)) CountriesEditSheet(manual, countries, fleet)
}

/** One column of rail buttons; each opens its page or screen. */
@Composable
private fun ColumnScope.RailButtons(viewModel: AppViewModel, model: DashboardModel, buttons: List<DashboardRailButton>) {
    for (button in buttons) {
        when (button) {
            DashboardRailButton.Connection -> RailGlyph(
                id = R.drawable.ic_ms_speed,
                title = ConnectionWords.RAIL,
                onClick = { model.open(DashboardPage.Connection) },
                modifier = Modifier.testTag(ConnectionPageTags.RAIL),
            )
            DashboardRailButton.HomeNodes -> BetaHomeNodesUi.Entry(viewModel::onOpenHomeNodesClicked)
            DashboardRailButton.Log -> JournalRailButton(onOpen = { model.open(DashboardPage.Log) })
            DashboardRailButton.Order -> RailGlyph(
                id = R.drawable.ic_ms_playlist_add,
                title = DashboardWords.title(button),
                onClick = { model.open(DashboardPage.Order) },
                modifier = Modifier.testTag("rail-order"),
            )
            DashboardRailButton.Record -> model.recording?.let { RecordRailButton(it) }
        }
    }
}

/** The shown tiles in the layout's order, paired two up where both are half width. */
@Composable
private fun Tiles(viewModel: AppViewModel, model: DashboardModel, tiles: List<DashboardTile>) {
    val shown = model.layout.rows(tiles).filter { it.shown }.map { it.tile }
    for (row in DashboardGrid.rows(shown)) {
        when (row) {
            is DashboardGrid.Row.Full -> TileWithMenu(viewModel, model, row.tile, tiles)
            is DashboardGrid.Row.Pair -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.weight(1f)) { TileWithMenu(viewModel, model, row.first, tiles) }
                Box(Modifier.weight(1f)) { TileWithMenu(viewModel, model, row.second, tiles) }
            }
        }
    }
}

/**
 * One tile: a tap does what the tile offers, a long press opens its menu (Customise…, Hide,
 * Move up and Move down, as far as the tile can move).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TileWithMenu(viewModel: AppViewModel, model: DashboardModel, tile: DashboardTile, tiles: List<DashboardTile>) {
    var menu by remember { mutableStateOf(false) }
    val order = model.layout.rows(tiles).map { it.tile }
    val at = order.indexOf(tile)
    Box(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = { tap(viewModel, model, tile) }, onLongClick = { menu = true })
            .testTag(DashboardTags.tile(tile)),
    ) {
        TileBody(viewModel, model, tile)
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(
                text = { Text(DashboardWords.CUSTOMISE_MENU) },
                onClick = { menu = false; model.openCustomise() },
                modifier = Modifier.testTag(DashboardTags.MENU_CUSTOMISE),
            )
            DropdownMenuItem(
                text = { Text(DashboardWords.hide(tile)) },
                onClick = { menu = false; model.update(model.layout.setShown(tile, false, tiles)) },
                modifier = Modifier.testTag(DashboardTags.MENU_HIDE),
            )
            if (at > 0) {
                DropdownMenuItem(
                    text = { Text(DashboardWords.MOVE_UP) },
                    onClick = { menu = false; model.update(model.layout.move(tile, -1, tiles)) },
                    modifier = Modifier.testTag(DashboardTags.MENU_UP),
                )
            }
            if (at in 0 until order.lastIndex) {
                DropdownMenuItem(
                    text = { Text(DashboardWords.MOVE_DOWN) },
                    onClick = { menu = false; model.update(model.layout.move(tile, 1, tiles)) },
                    modifier = Modifier.testTag(DashboardTags.MENU_DOWN),
                )
            }
        }
    }
}

/** What a tap on [tile] does: open its sheet or page, or fold its details. */
private fun tap(viewModel: AppViewModel, model: DashboardModel, tile: DashboardTile) {
    when (tile) {
        DashboardTile.IpAddress -> model.egress?.tap()
        DashboardTile.Routing -> model.routing?.openSheet()
        DashboardTile.SitesOpen -> model.open(DashboardPage.Resources)
        DashboardTile.Api -> model.open(DashboardPage.ApiDoors)
        DashboardTile.WorkingServers -> model.open(DashboardPage.Carry)
        DashboardTile.Session -> Unit
    }
}

@Composable
private fun TileBody(viewModel: AppViewModel, model: DashboardModel, tile: DashboardTile) {
    when (tile) {
        DashboardTile.IpAddress -> model.egress?.let { IPAddressTile(it.facts, it.expanded, it.why) }
        DashboardTile.Routing -> RoutingTile(routingTileFacts(viewModel))
        DashboardTile.SitesOpen -> model.sites?.let {
            SitesOpenTile(it.summary(viewModel.tunnelState is TunnelState.Connected), Instant.now(), it.measuresThrough)
        }
        DashboardTile.Session -> SessionTile(
            viewModel,
            model.session,
            model.speedTest?.let { { model.open(DashboardPage.SpeedTest) } },
        )
        DashboardTile.Api -> ApiTile(model.doorFacts, viewModel.servers, model.extensionDoor)
        DashboardTile.WorkingServers -> model.carryShown?.let { c ->
            WorkingServersTile(
                WorkingServers.state(c.nodeCarrySweep, c.carryPassShowing, c.nodeCarrySweepsByASN, c.currentASN, c.currentASName),
                Instant.now(),
            )
        }
    }
}

/** The API doors page: which door Central is reached through, why, the last race, and a new race. */
@Composable
private fun ApiDoorsPage(model: DashboardModel) {
    val facts = model.doorFacts
    Column(Modifier.fillMaxSize().testTag(DashboardTags.DOORS)) {
        PageTopBar(DashboardWords.API_ACCESS, DashboardTags.DOORS_BACK, model::back)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                DashboardWords.doorTitle(facts?.host, facts?.isOwnMachine == true, null),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag(DashboardTags.DOORS_ROW),
            )
            DashboardWords.doorDetail(facts?.host, facts?.isOwnMachine == true, facts?.race?.took)?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
            facts?.let {
                Text(
                    DashboardWords.chosenBecause(DashboardWords.because(it.source)),
                    fontSize = 14.sp,
                    modifier = Modifier.testTag(DashboardTags.DOORS_BECAUSE),
                )
            }
            val race = facts?.race
            Text(
                when {
                    facts?.racing == true -> DashboardWords.RACING
                    race != null -> DashboardWords.raceLine(race)
                    else -> DashboardWords.NO_RACE_YET
                },
                fontSize = 14.sp,
                modifier = Modifier.testTag(DashboardTags.DOORS_RACE),
            )
            race?.rows?.forEachIndexed { index, row ->
                Text(row.address, fontSize = 13.sp, modifier = Modifier.testTag(DashboardTags.door(index)))
            }
            model.extensionDoor?.let {
                Text(DashboardWords.extensionLastHeard(it), fontSize = 14.sp, modifier = Modifier.testTag(DashboardTags.DOORS_EXTENSION))
            }
            TextButton(onClick = model::rechoose, modifier = Modifier.testTag(DashboardTags.DOORS_REFRESH)) {
                Text(DashboardWords.FIND_THE_WAY_IN_AGAIN)
            }
        }
    }
}

/** Why a press could not connect, until it is seen. */
@Composable
private fun RefusalDialog(why: String, onSeen: () -> Unit) {
    AlertDialog(
        onDismissRequest = onSeen,
        confirmButton = {
            TextButton(onClick = onSeen, modifier = Modifier.testTag(DashboardTags.REFUSAL_OK)) {
                Text(DashboardWords.CANT_CONNECT_OK)
            }
        },
        title = { Text(DashboardWords.CANT_CONNECT) },
        text = { Text(why) },
        modifier = Modifier.testTag(DashboardTags.REFUSAL),
    )
}

/** The session the speed test measures, as the tunnel's state tells it. */
private fun speedTestSession(viewModel: AppViewModel): SpeedTestSession =
    when (val state = viewModel.tunnelState) {
        is TunnelState.Connected -> SpeedTestSession(
            up = true,
            node = state.name,
            serverID = (state.target as? TunnelTarget.Fleet)?.id,
            road = state.road,
            home = state.target is TunnelTarget.Home,
            homeExit = state.home?.exit == true,
        )
        else -> SpeedTestSession.None
    }
