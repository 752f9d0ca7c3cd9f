/*
 * Builds the beta dashboard's model graph from one Context, CoroutineScope and CentralAccess, and
 * routes the dashboard's composable sections, picker texts and flag pictures to helpers. model()
 * creates the shared pieces first: one TunnelMeasureLine, one CarrySweepModel that is started at
 * once, and one CarryOnScreen view of it. It then hands those same instances to the AI, site,
 * speed test, egress, manual country and recording models, so they all read one measure line and
 * one carry reading. recording() and journal() build the log-sharing side on the same measures,
 * site model and carry view. The remaining overrides pass straight through to the matching
 * composable or text helper.
 */
package com.valsalia.android.ui.dashboard

import android.content.Context
import android.os.Build
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import com.valsalia.android.App
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.tunnel.AndroidTunnelLink
import com.valsalia.android.tunnel.MeasureAnswer
import com.valsalia.android.tunnel.TunnelRoadReading
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.ConnectStep
import com.valsalia.android.ui.carry.CarryOnScreen
import com.valsalia.android.ui.carry.CarryReading
import com.valsalia.android.ui.carry.CarrySweepModel
import com.valsalia.android.ui.carry.FleetRows
import com.valsalia.android.ui.components.FlagImages
import com.valsalia.android.ui.egress.EgressModel
import com.valsalia.android.ui.egress.EgressRoads
import com.valsalia.android.ui.flags.FlagPictures
import com.valsalia.android.ui.fleet.AiAssistant
import com.valsalia.android.ui.fleet.AiBriefStyles
import com.valsalia.android.ui.fleet.AiModeModel
import com.valsalia.android.ui.fleet.AppAiTunnel
import com.valsalia.android.ui.fleet.DeviceManualChoice
import com.valsalia.android.ui.fleet.ManualCountryModel
import com.valsalia.android.ui.journal.JournalModel
import com.valsalia.android.ui.journal.JournalPort
import com.valsalia.android.ui.journal.LogSendModel
import com.valsalia.android.ui.journal.ProcessJournal
import com.valsalia.android.ui.measure.ClientMeasures
import com.valsalia.android.ui.measure.IPv6LeakModel
import com.valsalia.android.ui.measure.TunnelMeasureLine
import com.valsalia.android.ui.measure.TunnelNamesModel
import com.valsalia.android.ui.messages.MessagesModel
import com.valsalia.android.ui.reach.ReachCheck
import com.valsalia.android.ui.recording.AndroidRecordingNotices
import com.valsalia.android.ui.recording.RecordingLegs
import com.valsalia.android.ui.recording.RecordingModel
import com.valsalia.android.ui.recording.StoreRecordingFiles
import com.valsalia.android.ui.routing.RoutingModel
import com.valsalia.android.ui.routing.routingListEmptyText
import com.valsalia.android.ui.servers.NodePickerWords
import com.valsalia.android.ui.servers.nodeListHeader
import com.valsalia.android.ui.servers.NodeSearchField
import com.valsalia.android.ui.sites.CheckTargetsFile
import com.valsalia.android.ui.sites.OkHttpResourceFetch
import com.valsalia.android.ui.sites.SitesOpenModel
import com.valsalia.android.ui.speedtest.DeviceSpeedTestLink
import com.valsalia.android.ui.speedtest.SpeedTestModel
import com.valsalia.core.config.SplitRoutesStore
import com.valsalia.core.storage.RecordingStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope

/**
 * The dashboard's beta face: wires the `DashboardModel` for this build and supplies the
 * dashboard's composable sections, node picker texts and flag pictures.
 */
object BetaDashboardUi : DashboardUi {

    /**
     * Builds a fresh graph on every call and caches nothing. Calling it twice starts two carry
     * sweeps on the given scope and makes two measure lines, while the file-backed stores of both
     * graphs point at the same files under filesDir.
     */
    override fun model(
        context: Context,
        scope: CoroutineScope,
        central: CentralAccess,
        plan: () -> String,
        routing: RoutingHost,
    ): DashboardHost {
        // Everything below uses the application context, so no model keeps a reference to the
        // possibly Activity-bound context passed in.
        val app = context.applicationContext
        // One EndpointDoors instance feeds the dashboard model directly and the egress model
        // through EgressRoads.door.
        val doors = EndpointDoors(app)
        // This single measure line is shared by the site checks, speed test, egress, tunnel names,
        // the dashboard and the recording's tunnel leg. ClientMeasures is created through the
        // factory, not here.
        val measures = TunnelMeasureLine(newMeasures = { ClientMeasures(app) })
        // Shared by the site checks and the speed test.
        val resourceChecks = { (app as App).store.resourceChecks }
        // This is a lambda, so the door tag is read each time a model asks for it rather than
        // fixed when the graph is built.
        val door = { CentralEndpoint.doorTag(app) }
        // start runs right after creation, so the sweep is already going before any model that
        // reads it is built.
        val carry = CarrySweepModel.live(
            context = app,
            scope = scope,
            central = central,
        ).also(CarrySweepModel::start)
        // One on-screen carry view is reused by the AI model, the manual country model, the
        // dashboard's carryShown and the recording facts, so they all see the same reading.
        val screen = CarryOnScreen(carry)
        // The carry arrives as a lambda returning the shared screen, and Build.MODEL supplies the
        // device model string.
        val ai = AiModeModel(
            tunnel = AppAiTunnel(app),
            carry = { screen },
            scope = scope,
            assistant = AiAssistant(central)::stream,
            styles = AiBriefStyles.of(app),
            deviceModel = Build.MODEL,
        )
        // This is built ahead of the dashboard model because the recording wiring needs the same
        // instance for its facts and for pausing sweeps. Its target list is cached in
        // check-targets.json under filesDir, and resourceChecks casts the application context to
        // App each time it is read.
        val sites = SitesOpenModel(
            central = central,
            scope = scope,
            fetch = OkHttpResourceFetch(),
            cache = CheckTargetsFile(File(app.filesDir, "check-targets.json")),
            line = measures,
            sharing = resourceChecks,
            doorTag = door,
        )
        // The routing list is reloaded from SplitRoutesStore whenever its lambda is called, and
        // operatorPicture forwards country and ASN through central.call on each request.
        return DashboardModel(
            layoutFile = DashboardLayoutFile(File(app.filesDir, "dashboard-layout.json")),
            session = SessionTileModel(newAsker = { TrafficClientAsker(app) }),
            doors = doors,
            messages = MessagesModel(central, scope),
            plan = plan,
            scope = scope,
            routing = RoutingModel(
                host = routing,
                central = central,
                scope = scope,
                list = { SplitRoutesStore(app.filesDir).load() },
            ),
            speedTest = SpeedTestModel(
                central = central,
                scope = scope,
                link = DeviceSpeedTestLink(app),
                line = measures,
                sharing = resourceChecks,
                doorTag = door,
            ),
            egress = EgressModel(
                central = central,
                scope = scope,
                roads = EgressRoads.of(app),
                door = EgressRoads.door(doors),
                line = measures,
            ),
            sites = sites,
            line = measures,
            names = TunnelNamesModel(line = measures, scope = scope),
            ipv6 = IPv6LeakModel.of(app, scope),
            reach = ReachCheck.of(app, scope),
            journal = journal(app, scope, central),
            carry = carry,
            carryShown = screen,
            operatorPicture = { country, asn -> central.call { it.operatorPicture(country, asn) } },
            ai = ai,
            manual = ManualCountryModel(
                ai = ai,
                choice = DeviceManualChoice((app as App).store),
                carry = { screen },
                scope = scope,
            ),
            traceLink = AndroidTunnelLink(app),
            recording = recording(app, scope, central, measures, sites, screen),
        )
    }

    /**
     * The shareable log's plumbing: where the recording writes, how its legs are measured, what it
     * records about the device, and how a recording is sent.
     */
    private fun recording(
        app: Context,
        scope: CoroutineScope,
        central: CentralAccess,
        measures: TunnelMeasureLine,
        sites: SitesOpenModel,
        carry: CarryReading,
    ): RecordingModel {
        // One road reading serves both the physical leg below and the recording facts' network
        // fingerprint.
        val roads = TunnelRoadReading.of(app)
        // The tunnel leg first asks for a session. A Refused answer is returned unchanged, and
        // only a Measured one goes on to measure the given name on that session. The physical leg
        // yields null when there is no best road or the road has no sockets.
        val legs = RecordingLegs(
            throughTunnel = { fqdn ->
                when (val answer = measures.session()) {
                    is MeasureAnswer.Refused -> answer
                    is MeasureAnswer.Measured -> measures.site(0L, fqdn, answer.session)
                }
            },
            // The best tunnel road's sockets, or none while no road offers them.
            physical = {
                roads.best()?.let { under ->
                    under.sockets?.let { RecordingLegs.Road(it, under.bindDatagram) }
                }
            },
        )
        // Facts and checks hold the same SitesOpenModel as the dashboard, so probe addresses and
        // the sweep pause apply to the sweeps the user sees.
        val facts = DashboardRecordingFacts(roads, carry, sites)
        val checks = DashboardRecordingChecks(sites)
        // Each send builds a new LogSendModel for its payload. Recording work runs on an IO view
        // limited to one task at a time, so its file operations never run concurrently with each
        // other.
        return RecordingModel(
            scope = scope,
            files = StoreRecordingFiles(RecordingStore(File(app.filesDir, "recording"))),
            facts = facts,
            legs = legs::legs,
            send = { payload, onGone ->
                LogSendModel(
                    central = central,
                    scope = scope,
                    document = { "" },
                    say = ProcessJournal::say,
                    io = Dispatchers.IO,
                    payload = payload,
                    onGone = onGone,
                    words = LogSendModel.SendWords(
                        prompt = "A few words about what broke while the recording ran \u2014 which site, what you saw. The recording goes with them.",
                        waitingPrompt = "Measuring the recorded names on two roads \u2014 Send unlocks when the document is ready.",
                        receipt = "recording sent",
                    ),
                )
            },
            say = ProcessJournal::say,
            io = Dispatchers.IO.limitedParallelism(1),
            checks = checks,
            notices = AndroidRecordingNotices(app),
        )
    }

    /**
     * The shareable log plus the file-save door, wired through [port].
     */
    fun journal(
        app: Context,
        scope: CoroutineScope,
        central: CentralAccess,
        port: JournalPort = ProcessJournal,
    ): JournalModel =
        JournalModel(
            scope = scope,
            exportDir = File(app.cacheDir, "shared-logs"),
            provenance = JournalModel.provenance(),
            port = port,
            central = central,
        )

    @Composable
    override fun Root(viewModel: AppViewModel, onStep: (ConnectStep) -> Unit) {
        // The whole screen is handed to DashboardRoot with the same view model and step callback.
        DashboardRoot(viewModel, onStep)
    }

    @Composable
    override fun AppearanceSection(viewModel: AppViewModel) {
        DashboardAppearanceSection(viewModel)
    }

    @Composable
    override fun SharingSection(viewModel: AppViewModel) {
        // The name is fully qualified because this override shares its name with the settings
        // composable it calls.
        com.valsalia.android.ui.settings.SharingSection(viewModel)
    }

    @Composable
    override fun PreviewSection(viewModel: AppViewModel) = PlanPreviewSection(viewModel)

    override fun listEmptyText(viewModel: AppViewModel): String? = routingListEmptyText(viewModel)

    /**
     * The fleet list's row words for the open dashboard; only a [DashboardModel] has a carry
     * reading to offer.
     */
    override fun fleetRows(viewModel: AppViewModel): Map<Long, FleetRowWord>? =
        FleetRows.forList(viewModel, (viewModel.dashboard as? DashboardModel)?.carryShown)

    override fun pickerTitle(): String = "Choose a node"

    /**
     * The caller holds the query state: the current query comes in, and every edit goes back out
     * through onQuery.
     */
    @Composable
    override fun NodeSearch(query: String, onQuery: (String) -> Unit) = NodeSearchField(query, onQuery)

    override fun noMatchText(query: String): String = NodePickerWords.noMatch(query)

    /**
     * As an extension on LazyListScope, this can only be called inside a lazy list's content
     * builder, where it delegates with the list kind and item count.
     */
    override fun LazyListScope.listHeader(kind: NodeList, count: Int) =
        nodeListHeader(kind, count)

    /**
     * Pictures are read from the application's assets, so the result does not depend on which
     * Context was passed in.
     */
    override fun flagPictures(context: Context): FlagImages =
        FlagPictures.of(context.applicationContext.assets)
}
