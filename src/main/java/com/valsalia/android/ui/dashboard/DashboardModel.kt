package com.valsalia.android.ui.dashboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.tunnel.FleetSweepHands
import com.valsalia.android.tunnel.RecordingAnswer
import com.valsalia.android.tunnel.TunnelLink
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.carry.CarryOnScreen
import com.valsalia.android.ui.carry.CarryReading
import com.valsalia.android.ui.carry.CarrySweepModel
import com.valsalia.android.ui.connection.ConnectTraceModel
import com.valsalia.android.ui.egress.EgressModel
import com.valsalia.android.ui.fleet.AiModeModel
import com.valsalia.android.ui.fleet.ManualCountryModel
import com.valsalia.android.ui.journal.JournalModel
import com.valsalia.android.ui.measure.IPv6LeakModel
import com.valsalia.android.ui.measure.TunnelMeasureLine
import com.valsalia.android.ui.measure.TunnelNamesModel
import com.valsalia.android.ui.measure.TunnelSession
import com.valsalia.android.ui.messages.MessagesModel
import com.valsalia.android.ui.reach.ReachCheck
import com.valsalia.android.ui.recording.RecordingLine
import com.valsalia.android.ui.recording.RecordingModel
import com.valsalia.android.ui.routing.RoutingModel
import com.valsalia.android.ui.sites.SitesOpenModel
import com.valsalia.android.ui.speedtest.SpeedTestModel
import com.valsalia.core.logic.AccountPlan
import com.valsalia.core.logic.DashboardLayout
import com.valsalia.core.logic.DashboardRailButton
import com.valsalia.core.logic.DashboardTile
import com.valsalia.core.logic.IPAddressFacts
import com.valsalia.core.logic.mayPreview
import com.valsalia.core.logic.shown
import com.valsalia.core.models.ExtensionDoorNote
import com.valsalia.core.models.MeInfo
import com.valsalia.core.models.OperatorPicture

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The state behind the dashboard: which tiles and rail buttons the plan
 * allows, the saved layout, and the tunnel and account notes handed on to
 * each panel's model.
 *
 * [layoutFile] is where the layout waits between runs.
 */
class DashboardModel(
    private val layoutFile: DashboardLayoutFile,
    val session: SessionTileModel,
    val doors: DoorReader,
    val messages: MessagesModel,
    // The account's plan, asked afresh each time it is needed.
    private val plan: () -> String,
    private val scope: CoroutineScope,
    // The layout's reads and writes, one at a time.
    private val io: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
    // The discovery reads and rechoose, on a pool of their own.
    private val doorIo: CoroutineDispatcher = Dispatchers.IO,
    val routing: RoutingModel? = null,
    val speedTest: SpeedTestModel? = null,
    val egress: EgressModel? = null,
    val sites: SitesOpenModel? = null,
    val line: TunnelMeasureLine? = null,
    val names: TunnelNamesModel? = null,
    val ipv6: IPv6LeakModel? = null,
    val reach: ReachCheck? = null,
    val journal: JournalModel? = null,
    val carry: CarrySweepModel? = null,
    // What the screen shows of the carry sweep; nothing without one.
    val carryShown: CarryReading? = carry?.let { CarryOnScreen(it) },
    val operatorPicture: (suspend (String, Long) -> OperatorPicture)? = null,
    val ai: AiModeModel? = null,
    val manual: ManualCountryModel? = null,
    val connectTrace: ConnectTraceModel = ConnectTraceModel.process,
    val traceLink: TunnelLink? = null,
    val recording: RecordingModel? = null,
) : DashboardHost {

    // The developer preview. null = shown as the account's own plan.
    override var planPreview by mutableStateOf<String?>(null)
        private set

    override var nodeQuery by mutableStateOf("")

    // The reading the carry sweep is holding, or nothing.
    override val currentASN: Long? get() = carryShown?.pressASN

    // Layout writes, kept apart from [scope] so one failing write does not
    // cancel the rest.
    private val writes = CoroutineScope(SupervisorJob() + io)

    var layout by mutableStateOf(DashboardLayout.default)
        private set

    // Whether the first read of [layoutFile] has answered. Until it has,
    // no change is written.
    var layoutRead by mutableStateOf(false)
        private set

    var tab by mutableStateOf(DashboardTab.Dashboard)
        private set

    var page by mutableStateOf(DashboardPage.Home)
        private set

    // Whether the sheet for laying the tiles out is open.
    var customising by mutableStateOf(false)
        private set

    var signOutError by mutableStateOf<String?>(null)
        private set

    // What the last door read found. Null until the first read answers.
    var doorFacts by mutableStateOf<CentralEndpoint.Facts?>(null)
        private set

    var doorsAvailable by mutableStateOf(false)
        private set

    // Shown only while the fleet session it was asked in is still live.
    var extensionDoor by mutableStateOf<ExtensionDoorNote?>(null)
        private set

    // The live fleet session's target and start, if any.
    @Volatile
    private var fleetSession: Pair<TunnelTarget, Long>? = null

    @Volatile
    private var fleetLive: Boolean = false

    // Bumped whenever the fleet session changes or the tunnel is lost, so a
    // door read that started under an older session is not shown.
    @Volatile
    private var doorGeneration: Long = 0L

    // The view model beneath, once it noted itself.
    private var host: AiHost? = null

    init {
        // Recording is allowed only where the rail would show its button.
        recording?.allowed = {
            // Asked afresh on each check, so a plan change or preview shows at once; the
            // home-nodes flag does not bear on the Record button.
            allowedRail(AccountPlan.shown(plan(), planPreview).orEmpty(), false)
                .contains(DashboardRailButton.Record)
        }
        sites?.recordingHold = { recording != null && recording.holdsChecks }
        scope.launch {
            // Read on the same single-lane dispatcher the writes use.
            layout = withContext(io) { layoutFile.read() }
            layoutRead = true
        }
    }

    /**
     * The developer preview: show the dashboard as [level] would see it.
     * Ignored where the account may not preview; the admin tier clears it.
     */
    fun preview(level: String) {
        if (!AccountPlan.mayPreview(plan())) return
        // Choosing the admin tier sets no preview, the same as having none.
        planPreview = level.takeUnless { it == AccountPlan.adminTier.plan }
    }

    /** The tiles, in their default order, that [shownPlan] and the models at hand allow. */
    fun allowedTiles(shownPlan: String): List<DashboardTile> =
        DashboardTile.defaultOrder.filter {
            when (it) {
                // The IP and sites tiles also need their model to hold data, which other tiles do
                // not.
                DashboardTile.IpAddress -> ipShown(shownPlan) && egress?.hasData == true
                DashboardTile.SitesOpen -> sitesShown(shownPlan) && sites?.hasData == true
                else -> it in DashboardTile.allowed(shownPlan) && when (it) {
                    DashboardTile.Session -> true
                    DashboardTile.Api -> doorsAvailable
                    DashboardTile.Routing -> routing != null
                    DashboardTile.WorkingServers -> carryShown != null
                    else -> false
                }
            }
        }

    fun ipShown(shownPlan: String): Boolean =
        egress != null &&
            DashboardTile.IpAddress in DashboardTile.allowed(shownPlan)

    fun sitesShown(shownPlan: String): Boolean =
        sites != null &&
            DashboardTile.SitesOpen in DashboardTile.allowed(shownPlan)

    fun carryPanelShown(shownPlan: String): Boolean =
        carryShown != null &&
            DashboardTile.WorkingServers in DashboardTile.allowed(shownPlan)

    fun orderShown(shownPlan: String): Boolean =
        ai != null && ai.faceOn && ai.ordersShown(shownPlan)

    // The side rail: what the plan allows, where the machinery behind each
    // button stands.
    fun allowedRail(shownPlan: String, homeNodesShown: Boolean): List<DashboardRailButton> {
        val allowed = DashboardRailButton.allowed(shownPlan)
        return DashboardRailButton.entries.filter {
            when (it) {
                DashboardRailButton.Connection -> it in allowed
                // Home nodes follow only the caller's flag, not the plan.
                DashboardRailButton.HomeNodes -> homeNodesShown
                DashboardRailButton.Log -> journal != null && it in allowed
                DashboardRailButton.Order -> ai != null && it in allowed
                DashboardRailButton.Record -> recording != null && it in allowed
            }
        }
    }

    /** Takes a new layout and writes it, once the saved one has been read. */
    fun update(next: DashboardLayout) {
        // Changes made before the saved layout is read are dropped, not queued, since that read
        // would overwrite them; an equal layout is not written again.
        if (!layoutRead || next == layout) return
        layout = next
        // The io dispatcher runs one task at a time, so writes land in the order they were made
        // and never before the first read.
        writes.launch { layoutFile.write(next) }
    }

    /** Leaving Settings clears its sign-out error. */
    fun select(next: DashboardTab) {
        if (tab == DashboardTab.Settings && next != DashboardTab.Settings) {
            signOutError = null
        }
        tab = next
    }

    /**
     * Reads the doors once and records what they said. The extension door is
     * asked only while a fleet session is live.
     */
    suspend fun readDoors() {
        // What we asked under, compared once the read is back.
        val staysOn = fleetLive
        // Captured with the live flag before the read, so the answer can be matched against the
        // session it was asked under.
        val generation = doorGeneration
        val read = withContext(doorIo) {
            val there = doors.available
            DoorRead(
                there,
                if (there) doors.read() else null,
                if (there && staysOn) doors.extensionDoor() else null,
            )
        }
        // Availability and facts are stored whatever happened to the session meanwhile; only the
        // extension note is checked against the generation.
        doorsAvailable = read.there
        doorFacts = read.facts
        // An answer from a session that has since ended is dropped.
        extensionDoor = read.extension?.takeIf { fleetLive && doorGeneration == generation }
    }

    /** Reads the doors now and then once a second, for as long as it runs. */
    suspend fun watchDoors() {
        // Runs until the calling coroutine is cancelled; the delay is where that cancellation
        // lands.
        while (true) {
            readDoors()
            // The pause starts after each read ends, so reads come every second plus the read's
            // own time.
            delay(DOOR_READ_MS)
        }
    }

    fun open(next: DashboardPage) { page = next }

    fun back() { page = DashboardPage.Home }

    fun openCustomise() { customising = true }

    fun closeCustomise() { customising = false }

    fun rechoose() {
        // Launched on [scope], so it ends with the model and not with the layout writes.
        scope.launch(doorIo) {
            doors.rechoose()
        }
    }

    /** Resets the screen and every panel's model for the next account. */
    override fun onSignedOut() {
        planPreview = null
        nodeQuery = ""
        tab = DashboardTab.Dashboard
        page = DashboardPage.Home
        customising = false
        signOutError = null
        messages.forget()
        routing?.onSignedOut()
        speedTest?.signedOut()
        egress?.signedOut()
        sites?.signedOut()
        names?.signedOut()
        // The line is closed rather than told of the sign-out.
        line?.close()
        journal?.signedOut()
        carry?.onSignedOut()
        ai?.onSignedOut()
        manual?.onSignedOut()
        connectTrace.clear()
        recording?.signedOut()
    }

    override fun onCleared() {
        line?.close()
        carry?.close()
        connectTrace.noteViewModelGone(traceLink)
    }

    override fun noteAppInFront(inFront: Boolean) {
        carry?.noteAppInFront(inFront)
    }

    override fun noteTunnelFirstWord(state: TunnelState) {
        carry?.noteTunnelFirstWord(state)
    }

    override fun noteTunnelLost() {
        carry?.noteTunnelLost()
        recording?.noteTunnelLost()
        // Any extension note is cleared below, and later door reads skip the extension door until
        // a fleet session is live again.
        fleetLive = false
        fleetSession = null
        // Any door read still in flight belongs to the lost session.
        doorGeneration += 1
        extensionDoor = null
    }

    override fun noteCarryMoved(moved: FleetSweepHands.Moved) {
        carry?.noteCarryMoved(moved)
    }

    override fun noteTunnelSweepLine(line: (String, (String?) -> Unit) -> Unit) {
        carry?.noteTunnelSweepLine(line)
    }

    /** Hands the tunnel's start and stop calls to the recorder as its line. */
    override fun noteTunnelRecordingLine(
        start: (Double, (RecordingAnswer?) -> Unit) -> Unit,
        stop: (Double, (RecordingAnswer?) -> Unit) -> Unit,
    ) {
        recording?.noteLine(object : RecordingLine {
            override fun start(startedAtEpoch: Double, answer: (RecordingAnswer?) -> Unit) =
                start.invoke(startedAtEpoch, answer)

            override fun stop(startedAtEpoch: Double, answer: (RecordingAnswer?) -> Unit) =
                stop.invoke(startedAtEpoch, answer)
        })
    }

    override fun stopTheSweepForADial() {
        carry?.stopTheSweepForADial()
    }

    override fun noteAiHost(host: AiHost) {
        this.host = host
        ai?.attach(host)
        manual?.attach(host)
    }

    override fun noteServersLanded() {
        carry?.noteServersLanded()
    }

    override fun noteServersFailed() {
        reach?.listFailed()
    }

    override fun noteListPulled() {
        carry?.refreshNodes("the list was pulled down")
    }

    override fun noteMainScreenPulled() {
        egress?.pulled()
    }

    override fun noteAccount(info: MeInfo) {
        messages.noteAccount(info)
        // The recorder is told whether this plan shows its rail button.
        recording?.noteAccount(
            DashboardRailButton.allowed(info.plan)
                .contains(DashboardRailButton.Record),
            info.userID,
        )
    }

    override fun onSignOutUnfinished(error: String?) {
        signOutError = error
    }

    override fun noteSplitRoutesChanged() {
        routing?.noteListChanged()
    }

    override fun noteConnectPressed(target: TunnelTarget?, sentAt: Long) {
        // The send time is passed as both the press and its moment.
        connectTrace.notePressed(target, sentAt, traceLink, sentAt)
    }

    override fun noteDisconnectSent(sentAt: Long) {
        connectTrace.noteStopped(sentAt)
    }

    override fun noteDisconnectPressed() {
        sites?.reportPartial()
    }

    // A state with no press behind it is passed on with a press time of 0.
    override fun noteTunnelState(state: TunnelState) = noteTunnelWord(state, 0L)

    override fun noteTunnelWord(state: TunnelState, press: Long) {
        connectTrace.noteTunnelState(state, press)
        // Only a connected fleet tunnel is a session the extension door is asked in.
        val fleet = (state as? TunnelState.Connected)?.takeIf { it.target is TunnelTarget.Fleet }
        val session = fleet?.let { it.target to it.since }
        // The pair holds the target and its start, so a repeated Connected word for the same
        // session leaves the generation alone and in-flight door reads stay valid; a new target or
        // a fresh start bumps it.
        if (session != fleetSession) {
            fleetSession = session
            doorGeneration += 1
        }
        // Set after the generation bump, so a read finishing in between still sees the old live
        // flag but fails the generation check.
        fleetLive = session != null
        if (!fleetLive) extensionDoor = null

        routing?.onTunnelState(state)
        carry?.noteTunnelState(state)
        ai?.noteTunnelState(state)
        recording?.noteTunnelState(state)
        ipv6?.noteTunnelState(state)
        // While connecting, the session-bound panels keep what they have.
        if (state is TunnelState.Connecting) return
        val word = TunnelSession.of(state)
        sites?.noteSession(word)
        names?.noteSession(word)
        // The IP tile names the session's node from the host's list.
        egress?.noteSession(word?.let { w -> IPAddressFacts.TunnelUp(w.routing, host?.servers?.firstOrNull { it.id == w.serverID }) }, word)
        // A null word means no session is left, so the measure line is closed rather than handed
        // on.
        if (word == null) line?.close()
    }

    // What one reading of the doors answered, filed together.
    private class DoorRead(
        val there: Boolean,
        val facts: CentralEndpoint.Facts?,
        val extension: ExtensionDoorNote?,
    )
}
