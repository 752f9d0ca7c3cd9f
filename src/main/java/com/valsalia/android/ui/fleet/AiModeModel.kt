package com.valsalia.android.ui.fleet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valsalia.android.journal.Journal
import com.valsalia.android.store.LastRequest
import com.valsalia.android.tunnel.FleetAiSessionNotes
import com.valsalia.android.tunnel.Roads
import com.valsalia.android.tunnel.TunnelController
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.ConnectStep
import com.valsalia.android.ui.carry.CarryReading
import com.valsalia.android.ui.dashboard.AiHost
import com.valsalia.android.ui.dashboard.AiPress
import com.valsalia.android.ui.session.FleetWords
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.logic.AccountPlan
import com.valsalia.core.logic.DashboardLayout
import com.valsalia.core.logic.DashboardRailButton
import com.valsalia.core.logic.FleetOrder
import com.valsalia.core.logic.FleetTable
import com.valsalia.core.logic.ManualCountries
import com.valsalia.core.logic.ProviderGate
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.logic.availableCountries
import com.valsalia.core.logic.drawn
import com.valsalia.core.models.AssistantAsk
import com.valsalia.core.models.AssistantChunk
import com.valsalia.core.models.AssistantStyle
import com.valsalia.core.models.ClientMode
import com.valsalia.core.models.DeviceSettings
import com.valsalia.core.models.Server

import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * AI mode's state for the room: the mode and the chosen countries, the
 * session's notes, the press and its wait for the provider, and the brief.
 *
 * It is fed what a press needs: the tunnel and the store ([AiTunnel]),
 * the provider reading ([carry]), the host that presses and writes
 * ([AiHost]), and for the brief [assistant], [styles], [languageTag]
 * and [deviceModel].
 */
class AiModeModel(
    internal val tunnel: AiTunnel,
    private val carry: () -> CarryReading?,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val log: (String) -> Unit = { Journal.say(TAG, it) },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val assistant: ((AssistantAsk) -> Flow<AssistantChunk>)? = null,
    private val styles: AiBriefStyles = AiBriefStyles.Memory(),
    private val languageTag: () -> String = { Locale.getDefault().toLanguageTag() },
    private val deviceModel: String? = null,
) {
    /**
     * The tunnel's notes on the AI session, read together with [lastRequest].
     */
    var notes: FleetAiSessionNotes? by mutableStateOf(null)
        private set

    /**
     * The last request in the store, read with the notes; [holds] checks a
     * session against it.
     */
    private var lastRequest: LastRequest? by mutableStateOf(null)

    var mode: ClientMode by mutableStateOf(ClientMode.Manual)
        private set
    var countries: List<String> by mutableStateOf(emptyList())
        private set

    /**
     * Settings writes in flight. A pull that lands while this is positive
     * carries a snapshot older than the form the user just filled in, so
     * it is remembered and re-read once the last write has answered —
     * never applied now.
     */
    var writesInFlight: Int by mutableIntStateOf(0)
        private set

    /**
     * The press is waiting on the provider's answer before it reads the fleet.
     */
    var findingTheProvider: Boolean by mutableStateOf(false)
        private set

    /**
     * Why the last press found no node to dial; cleared by [refusalSeen].
     */
    var refusal: String? by mutableStateOf(null)
        private set

    fun refusalSeen() {
        refusal = null
    }

    /**
     * The brief, open when it is not null.
     */
    var brief: AiBriefModel? by mutableStateOf(null)
        private set

    /**
     * The step a press produced after waiting for the provider; the room
     * takes it with [takeTheStep].
     */
    var stepAfterTheWait: ConnectStep? by mutableStateOf(null)
        private set

    private var host: AiHost? = null
    private var changes = 0
    private var heardWhileWriting = false
    private var epoch = 0
    private var asking: Job? = null

    /**
     * Whether AI mode is on, read through [Roads.honoured].
     */
    val faceOn: Boolean
        get() = Roads.honoured(mode) == ClientMode.Auto

    /**
     * The transport for fleet-backed AI decisions.
     */
    val transport: TransportChoice
        get() = host?.let { Roads.honoured(it.transportChoice) } ?: TransportChoice.Auto

    fun attach(host: AiHost) {
        this.host = host
        readTheStore()
        host.settingsApplied?.let { applied ->
            scope.launch { applied.collect { onPulled() } }
        }
        readTheNotes()
    }

    /** The countries the fleet offers, for the flag row. */
    fun fleetFaceCountries(servers: List<Server>): List<FaceCountry> =
        availableCountries(servers).map { FaceCountry(it.code, it.name, it.flag) }

    /** What a country's table draws from — the press's ASN (or the operator
     *  the lists name), its carry sweep, the transport, the pings, the last
     *  working node and the Russian routing. Null before a host is attached.
     *  [country] is upper-cased. */
    fun fleetTableInputs(country: String? = null): FleetTable.Inputs? {
        // Null until attach(): without a host there are no servers, pings or transport to build
        // from.
        val host = this.host ?: return null
        val reading = carry()
        val pressASN = reading?.pressASN
        val servers = host.servers
        val transport = Roads.honoured(host.transportChoice)
        // The lists' operator stands in for the ASN only when the press has none, and the sweep
        // stays null then, because sweeps are keyed by the press's own ASN.
        val asn = pressASN ?: TunnelController.listsOperator(servers)
        val sweep = pressASN?.let { reading?.nodeCarrySweepsByASN?.get(it) }
        return FleetTable.Inputs(
            servers = servers,
            asn = asn,
            carry = sweep,
            choice = transport,
            capabilities = Roads.capabilities,
            pings = host.pings,
            lastWorking = host.lastWorking,
            routing = host.russianRouting,
            country = country?.uppercase(),
        )
    }

    /** The table for [country] (or the ASN-wide standard). Empty when there
     *  is no host or no table to make. */
    fun table(country: String? = null): FleetTable =
        fleetTableInputs(country)?.let { FleetTable.make(it) }
            ?: FleetTable(emptyList(), null, null, Instant.now())

    /** Whether orders show on the laboratory surface for [shownPlan]. */
    fun ordersShown(shownPlan: String?): Boolean = AccountPlan.drawn(
        AccountPlan.Surface.Laboratory,
        shownPlan,
    )

    /** Whether the rail's order button draws right now: the face is on,
     *  orders show, and the layout puts the order on the rail. */
    fun orderOnTheRail(shownPlan: String?, layout: DashboardLayout): Boolean =
        faceOn && ordersShown(shownPlan) &&
            layout.showsRail(DashboardRailButton.Order)

    /** The order the carry pass draws: the live walk when one is held, the
     *  standard otherwise. */
    fun fleetOrder(): Order {
        val tunnelState = host?.tunnelState
        val notes = this.notes
        val table = notes?.table
        // The live walk is drawn only when every check holds: the tunnel claims a process, the
        // notes are open and carry a table, and they match the last request. Any gap falls back to
        // the standard order.
        if (tunnelState != null && tunnelState.claimsLiveProcess && notes != null &&
            !notes.ended && table != null && holds(notes)
        ) {
            // The report may be null when the state names no fleet; the lines are then drawn
            // without it.
            val report = FleetWords.fleetOf(tunnelState)?.let { FleetWords.report(tunnelState, it) }
            return Order(
                table = table,
                lines = FleetOrder.lines(table, report, notes.walked.toSet()),
                live = true,
            )
        }
        val standard = table()
        return Order(
            table = standard,
            lines = FleetOrder.lines(standard, null, emptySet()),
            live = false,
        )
    }

    /**
     * The orb's target line while the face is on; null means the orb has
     * nothing here and draws nothing.
     */
    val orbTarget: String?
        get() = if (faceOn) "The fastest node that works" else null

    /**
     * The orb's press: a walk while the face is on, [manual] otherwise. The
     * walk keeps asking whether the face is still on while it waits.
     */
    fun orbPress(manual: () -> ConnectStep): ConnectStep =
        if (faceOn) pressWalk(null, SAID_ORB) { faceOn } else manual()

    /**
     * Whether the mode pill shows.
     */
    val pillShown: Boolean get() = true

    /**
     * A flag-tap walk over [country]'s table. A tap on the country a live
     * walk already holds only says so — restarting the walk is never what
     * a second tap is owed.
     */
    internal fun connectCountry(country: String): ConnectStep {
        val host = this.host ?: return ConnectStep.None
        // Flag taps walk only in manual mode; while the face is on the orb owns the press.
        if (!pillShown || faceOn) return ConnectStep.None
        val code = country.uppercase()
        val held = host.tunnelState.takeIf { it.claimsLiveProcess }
        val etched = notes?.takeIf { !it.ended }
        // Both sides are compared upper-cased: code here, the notes' country inside holds().
        if (held != null && etched != null && lastRequest?.walkCountry == code && holds(etched)) {
            log(
                if (held is TunnelState.Connecting) "connect from a flag — the walk over $code is on its way, it joins it"
                else "connect from a flag — already walking $code, nothing to do",
            )
            return ConnectStep.None
        }
        // Reached only when no live walk over this country is held.
        host.beforeAnAIPress()
        return walk(code, SAID_FLAG) { FleetTable.noNodeFace(code, transport) }
    }

    /** One press. [country] scopes the walk; [wanted] is asked again while
     *  the provider is awaited. */
    internal fun pressWalk(country: String?, said: String, wanted: () -> Boolean): ConnectStep {
        val host = this.host ?: return ConnectStep.None
        if (!wanted()) return ConnectStep.None
        // One provider question at a time; a second press is dropped rather than queued.
        if (asking?.isActive == true) {
            log("$said — asked again while the provider is asked for it; it joins that press")
            return ConnectStep.None
        }
        host.beforeAnAIPress()
        val reading = carry()
        // With no provider known and no node in hand, ask the provider first
        // and read the fleet once it answers.
        if (reading == null || reading.currentASN != null || table(country).nodes.isNotEmpty()) {
            return walk(country, said) { "No node is known to carry on this network yet." }
        }
        // The step comes later through stepAfterTheWait, so the press itself returns None.
        askTheProviderFirst(reading, country, said, wanted)
        return ConnectStep.None
    }

    /** Asks the provider and walks once it answers, the wait runs out, or
     *  the press is no longer wanted. */
    private fun askTheProviderFirst(
        reading: CarryReading,
        country: String?,
        said: String,
        wanted: () -> Boolean,
    ) {
        log("$said — no provider is known here; asking it before reading the fleet")
        findingTheProvider = true
        // The epoch is captured before launching; onSignedOut bumps it, so a wait begun under the
        // old account never walks.
        val asked = epoch
        // A lookup already running is joined, not started again.
        if (!reading.providerResolving) reading.askTheProvider()
        asking = scope.launch {
            // The deadline is about 34 seconds from now. With a 100 ms poll that is at most about
            // 340 checks before walking with what is in hand.
            val deadline = clock() + PRESS_WAITS_FOR_THE_PROVIDER.inWholeMilliseconds
            while (reading.providerResolving && clock() < deadline && stillWanted(asked, wanted)) {
                delay(POLL)
            }
            // Cleared on every exit from the wait, including the not-wanted one, so the orb stops
            // saying the provider is being found.
            findingTheProvider = false
            if (!stillWanted(asked, wanted)) {
                log("connect: ended while the provider was asked — by hand, or a newer connect took over")
                return@launch
            }
            val resolved = walk(country, said) { "No node is known to carry on this network yet." }
            // None is not stored: there would be nothing for the room to take.
            if (resolved != ConnectStep.None) stepAfterTheWait = resolved
        }
    }

    /** Still the press that asked: same epoch, the gesture still wants it,
     *  no command is in flight, and the tunnel has not claimed a live
     *  process in the meantime. */
    private fun stillWanted(asked: Int, wanted: () -> Boolean): Boolean {
        val host = this.host ?: return false
        // Another connect starting meanwhile shows up as a command in flight or a claimed live
        // process. Either ends this press.
        if (epoch != asked || !wanted() || host.commandInFlight) return false
        return !host.tunnelState.claimsLiveProcess
    }

    /** Whether the orb's second line may say the provider is being found —
        no command is pending and the tunnel has not claimed the process. */
    fun findingShown(state: TunnelState, commandPending: Boolean): Boolean =
        findingTheProvider && !state.claimsLiveProcess && !commandPending

    /** Cancels a press that waits on the provider. */
    fun callOffThePress() {
        // Nothing to cancel and nothing waiting: return without logging.
        if (asking?.isActive != true && !findingTheProvider) return
        asking?.cancel()
        asking = null
        findingTheProvider = false
        log("connect: ended while the provider was asked — by hand, or a newer connect took over")
    }

    /**
     * Takes [stepAfterTheWait] once; true when the host still owes the walk
     * press it belongs to.
     */
    fun takeTheStep(step: ConnectStep): Boolean {
        // The step is compared by equality, so a stale step from an earlier wait is refused and
        // the current one stays.
        if (stepAfterTheWait != step) return false
        stepAfterTheWait = null
        val owed = host?.walkPressPending == true
        if (!owed) log("connect: the step after the provider's answer is owed no longer — its press went meanwhile")
        return owed
    }

    /** Dials the first node of [country]'s table, or says why there is none. */
    private fun walk(country: String?, said: String, refusal: () -> String): ConnectStep {
        val host = this.host ?: return ConnectStep.None
        val table = table(country)
        val node = table.nodes.firstOrNull()
        if (node == null) {
            // While the provider gate still has something to say, it wins over the caller's
            // refusal text.
            val text = stillFinding() ?: refusal()
            log("$said — nothing to dial: $text")
            host.say(text)
            this.refusal = text
            return ConnectStep.None
        }
        log("$said — node $node")
        return host.pressAI(AiPress(country) { id, at -> tunnel.connectAI(country, id, at) })
    }

    /** A tap on the mode pill: Auto while the face is on opens the brief;
        otherwise a changed mode is set and written. */
    fun tapPill(tapped: ClientMode) {
        if (!pillShown) return
        // A second Auto tap while already on opens the brief instead of rewriting the mode.
        if (tapped == ClientMode.Auto && faceOn) {
            openBrief()
            return
        }
        // Anything but Auto is normalised to Manual.
        val mode = if (tapped == ClientMode.Auto) ClientMode.Auto else ClientMode.Manual
        // Compared through Roads.honoured, so a mode the roads do not honour counts as the
        // honoured one and is not rewritten.
        if (Roads.honoured(this.mode) == mode) return
        // A press waiting on the provider is dropped before the mode flips.
        callOffThePress()
        this.mode = mode
        log("mode: ${mode.rawValue} chosen on the face")
        write { it.copy(mode = mode) }
    }

    /** Toggles [code] among the chosen countries and writes the change. */
    fun toggle(code: String, available: List<String>) {
        if (host == null || !pillShown) return
        // Duplicates in the offered list are removed before toggling.
        val next = ManualCountries.toggled(code, countries, available.distinct())
        // An unchanged list is neither set nor written.
        if (next == countries) return
        countries = next
        write { it.copy(countries = next) }
    }

    /** Opens the brief unless it is open already. */
    private fun openBrief() {
        // At most one brief is open; a second open keeps the first and its stream.
        if (brief != null) return
        val opened = AiBriefModel(this::briefStream, scope, styles)
        brief = opened
        opened.ask()
    }

    /** Closes the brief without changing mode. */
    fun briefDone() {
        // Closed before it is dropped, so its stream ends with it.
        brief?.close()
        brief = null
    }

    /** The assistant's answer for [style]. Without an assistant the flow
        fails as unauthorized. */
    private fun briefStream(style: AssistantStyle): Flow<AssistantChunk> =
        assistant?.invoke(assistantAsk(style))
            ?: flow { throw CentralClientError.Unauthorized }

    /** What the assistant is told: the tunnel state, the selected server,
        the servers, the ASN in hand, the language and the device. */
    internal fun assistantAsk(style: AssistantStyle): AssistantAsk {
        val host = this.host
        return AiBriefAsk.of(
            host?.tunnelState,
            host?.selectedServerID,
            host?.servers ?: emptyList(),
            carry()?.currentASN,
            languageTag(),
            deviceModel,
            style,
        )
    }

    /**
     * The tunnel moved: re-read the notes.
     */
    fun noteTunnelState(state: TunnelState) {
        readTheNotes()
    }

    /** The account left: a provider question still in the air is dropped,
     * pending reads and writes are disowned, and the state returns to
     * first use. */
    fun onSignedOut() {
        // The epoch bump disowns every read and write still in the air. Their results and their
        // writesInFlight decrements are skipped, which is why the counter can be zeroed here.
        epoch++
        asking?.cancel()
        asking = null
        findingTheProvider = false
        stepAfterTheWait = null
        refusal = null
        briefDone()
        // Bumped so any read that snapshotted the old count reads as stale.
        changes++
        writesInFlight = 0
        heardWhileWriting = false
        notes = null
        lastRequest = null
        mode = ClientMode.Manual
        countries = emptyList()
    }

    /**
     * Whether [held] is the walk the last request asked for: the request is
     * a walk and its country is the session's.
     */
    private fun holds(held: FleetAiSessionNotes): Boolean {
        val request = lastRequest ?: return false
        if (!request.isAWalk) return false
        return request.walkCountry ==
            held.country?.uppercase()
    }

    /**
     * What the provider gate says while the provider is still being found,
     * or null when there is no reading or nothing to say.
     */
    internal fun stillFinding(): String? {
        val reading = carry() ?: return null
        // Preparation counts while the carry pass shows. Otherwise it counts only when preparing
        // with a known ASN and no lookup running.
        val preparation = reading.carryPassShowing ||
            (reading.carryPreparing && !reading.providerResolving && reading.currentASN != null)
        return ProviderGate.stillFinding(
            asn = reading.currentASN,
            resolving = reading.providerResolving,
            lookupFailed = reading.providerLookupFailed,
            sweeping = preparation,
        )
    }

    /**
     * Writes a settings change off the main thread. A failed write re-reads
     * the store; otherwise the last write to end re-reads it if a pull was
     * heard meanwhile. A write from an older epoch leaves the state alone.
     */
    private fun write(change: (DeviceSettings) -> DeviceSettings) {
        val host = this.host ?: return
        val asked = epoch
        // A read launched before this write now sees a changed count and will not apply its older
        // snapshot.
        changes++
        writesInFlight++
        scope.launch {
            var kept = false
            try {
                withContext(io) { host.writeSettings(change) }
                kept = true
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still ends. Only real failures fall
                // through to re-reading the store.
                throw error
            } catch (error: Exception) {
                log("ai face: the change was not kept (${error.javaClass.simpleName}) — the store's is shown")
            } finally {
                // A write from before sign-out leaves the counter alone, because onSignedOut
                // already zeroed it.
                if (asked == epoch) {
                    writesInFlight--
                    if (!kept || (writesInFlight == 0 && heardWhileWriting)) {
                        heardWhileWriting = false
                        readTheStore()
                    }
                }
            }
        }
    }

    /** The host heard an apply from a pull. Held while saves are in flight;
        re-read once the last of them has answered. */
    private fun onPulled() {
        // A pull during a write is deferred; applying it now would overwrite the form with an
        // older snapshot.
        if (writesInFlight > 0) heardWhileWriting = true else readTheStore()
    }

    private fun readTheStore() {
        val host = this.host ?: return
        val asked = epoch
        val seen = changes
        scope.launch {
            val settings = try {
                withContext(io) { host.readSettings() }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                log("ai face: the settings did not read (${error.javaClass.simpleName})")
                return@launch
            }
            // A result from before sign-out is dropped.
            if (asked != epoch) return@launch
            if (seen != changes || writesInFlight > 0) {
                // A write began while this read was in the air, or one is still
                // in flight: the value in hand may predate it. While a write is in
                // flight the flag keeps it queued and the write that finishes last
                // re-reads; with none left, the store is read again now.
                if (writesInFlight > 0) heardWhileWriting = true else readTheStore()
                return@launch
            }
            mode = settings.mode
            countries = settings.countries
        }
    }

    private fun readTheNotes() {
        val host = this.host ?: return
        val asked = epoch
        scope.launch {
            val pair = try {
                // Notes and last request are read in one hop, so holds() compares values taken
                // together.
                withContext(io) {
                    tunnel.notes() to host.readLastRequest()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                log("ai face: the session's notes did not read (${error.javaClass.simpleName})")
                return@launch
            }
            // Dropped if the account changed while reading, so notes from the old session never
            // reappear.
            if (asked != epoch) return@launch
            notes = pair.first
            lastRequest = pair.second
        }
    }

    /**
     * What the carry-pass order draws: a table, a heading naming the AS in
     * hand (or its absence), the lines, and whether they describe a live walk.
     */
    data class Order(
        val table: FleetTable,
        val lines: List<FleetOrder.Line>,
        val live: Boolean,
    ) {
        /**
         * For example an ASN of 12345 heads as "AS12345"; no ASN gives "Operator unknown".
         */
        val heading: String get() = table.asn?.let { "AS$it" } ?: "Operator unknown"
    }

    companion object {
        const val SAID_FLAG = "connect from a flag"
        const val SAID_ORB = "connect pressed"

        private const val TAG = "ValsaLiaUI"

        /** How long an AI press waits for the provider before walking with
         *  what is in hand. */
        val PRESS_WAITS_FOR_THE_PROVIDER = 19.seconds + 14.seconds + 1.seconds
        private val POLL = 100.milliseconds
    }
}
