package com.valsalia.android.ui.carry

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.App
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.central.DeviceNetwork
import com.valsalia.android.central.NetworkReading
import com.valsalia.android.journal.Journal
import com.valsalia.android.servers.PingFile
import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.tunnel.FleetSweepHands
import com.valsalia.android.tunnel.Roads
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.egress.EgressRoads
import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.client.CentralSession
import com.valsalia.core.engines.CarryReportQueue
import com.valsalia.core.engines.CarrySweepRun
import com.valsalia.core.engines.NodeCarryBridge
import com.valsalia.core.engines.NodeCarryEngine
import com.valsalia.core.engines.NodeCarryNames
import com.valsalia.core.engines.NodeDialWatch
import com.valsalia.core.logic.CarryCutPicture
import com.valsalia.core.logic.CarryResume
import com.valsalia.core.logic.CarrySweepHost
import com.valsalia.core.logic.CarrySweepOutcome
import com.valsalia.core.logic.CarryWork
import com.valsalia.core.logic.FleetSilence
import com.valsalia.core.logic.NodeCarryActiveNode
import com.valsalia.core.logic.NodeCarryEvidence
import com.valsalia.core.logic.NodeCarryMemory
import com.valsalia.core.logic.NodeCarryOrder
import com.valsalia.core.logic.NodeCarrySummary
import com.valsalia.core.logic.NodeCarryUnit
import com.valsalia.core.logic.NodeCarryVerdict
import com.valsalia.core.logic.NodeSweepPolicy
import com.valsalia.core.logic.PictureThrottle
import com.valsalia.core.logic.ProvenServers
import com.valsalia.core.logic.ProviderGate
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.PhoneOrigin
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.Server
import com.valsalia.core.models.TunnelCarrySweep
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.HashSet
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Holds the carry sweep state as Compose snapshot state, so reads from composition recompose on
 * change. Clock, monotonic time source and dispatchers are parameters, so they can be replaced
 * together. The tick defaults to 60 seconds.
 */
class CarrySweepModel(
    private val scope: CoroutineScope,
    private val memory: CarryMemoryStore,
    private val signedIn: () -> Boolean,
    private val servers: () -> List<Server>,
    private val rtt: () -> Map<Long, Int>,
    private val network: NetworkReading,
    private val whoami: suspend () -> PublicPlace?,
    private val controlPlane: suspend () -> Boolean,
    private val central: () -> CentralCandidate,
    private val front: suspend (String, Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult,
    private val doorTag: () -> String = { "" },
    private val roads: Flow<String>? = null,
    private val choice: () -> TransportChoice = { TransportChoice.Auto },
    private val bridge: NodeCarryEngine.LiveBridge = NodeCarryBridge,
    private val resolveAll: suspend (String, List<Server>) -> Map<String, String> =
        NodeCarryBridge::resolveAll,
    private val awgHandshake: suspend (Server, Duration, (Long) -> Unit) ->
        NodeCarryEngine.AWGSteps = NodeCarryBridge::awgHandshake,
    private val reports: CarryReportQueue? = null,
    private val launch: Launch = Launch.process,
    private val log: (String) -> Unit = { Journal.say(TAG, it) },
    private val now: () -> Instant = Instant::now,
    private val wallClock: TimeSource = TimeSource.Monotonic,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val engine: CoroutineDispatcher = Dispatchers.Default,
    private val tick: Duration = 60.seconds,
) {
    /** The progressive carry table. */
    var nodeCarrySweep by mutableStateOf<NodeCarrySweep?>(null); private set

    var lastFinishedCarryPicture by mutableStateOf<NodeCarrySweep?>(null); private set

    /** A fresh sweep is walking the fleet. */
    var isSweepingNodeCarry by mutableStateOf(false); private set

    /** A tunnel's limited pass is sending. */
    var tunnelSweepRunning by mutableStateOf(false); private set

    /** True while either kind of pass is running. */
    val carryPassShowing: Boolean get() = isSweepingNodeCarry || tunnelSweepRunning

    // Unlike most state here, the setter is internal, so other code in this module may write it.
    // This does not go through the private paths this class uses.
    var carryPreparing by mutableStateOf(false); internal set

    /** The exit the VPN is held on right now. */
    var nodeCarryHeld by mutableStateOf<String?>(null); internal set

    var fleetSilence by mutableStateOf<FleetSilence?>(null); private set

    var nodeCarryWidth by mutableStateOf(4); private set

    /** The finished read of every door, by ASN. */
    var nodeCarrySweepsByASN by mutableStateOf<Map<Long, NodeCarrySweep>>(emptyMap()); private set

    var currentASN by mutableStateOf<Long?>(null); private set
    var currentASName by mutableStateOf<String?>(null); private set

    var providerResolving by mutableStateOf(false); private set

    /** The current ASN, or null while a road change is still owed. */
    val pressASN: Long?
        get() {
            // The state is read once into a local, and the result depends only on whether roadOwed
            // is set.
            val currentASN = currentASN
            return if (roadOwed == null) currentASN else null
        }

    var carryWork by mutableStateOf<CarryWork?>(null)
        private set

    private val dialWatch = NodeDialWatch()

    private var leverHolds = true

    private var leverNoHour = true

    private var carryOrderRTT: Map<Long, Int> = emptyMap()

    // A kotlinx Mutex is not reentrant. Code already holding this lock must not lock it again, or
    // it suspends forever.
    private val drawing = Mutex()

    private var fleet: List<Server> = emptyList()

    private var started = false
    private var closed = false
    private var loaded = false
    private var watch: Job? = null
    private var tunnelState: TunnelState? = null
    private var tunnelFileWord: TunnelState? = null
    private var tunnelUnknownSaid = false
    private var extensionMeasuresSaid = false

    private var tunnelSweepDrawn: String? = null

    private var tunnelSweepLine: ((String, (String?) -> Unit) -> Unit)? = null

    private var appInFront = false

    private val carryMemoryToFile = ArrayList<NodeCarryMemory.Batch>()

    private var carryRowsAnnounced: HashSet<Long> = HashSet()

    // Its own SupervisorJob means cancelling the injected scope does not cancel these writes, and
    // one failed child leaves its siblings running. Work started here resumes on the main
    // dispatcher.
    private val writes = CoroutineScope(SupervisorJob() + main)
    // The same rule applies here: a holder of this lock must not take it again. It is a separate
    // lock from drawing, so holding one does not block the other.
    private val filing = Mutex()

    private var providerThroughFront = false

    private var roadOwed: String? = null
    private var roadWatch: Job? = null

    private var carryMemoryEpoch = 0L
    private var carryMemorySaveTask: Job? = null
    private var carryMemoryFailSaid = false
    private var carryUnitsRemembered = 0
    private var carryNoProviderSaid = false
    private var carryPassTable: NodeCarrySweep? = null
    private var carryRunTable: NodeCarrySweep? = null
    private var carryRunIsSingleNode = false
    private var carryResuming: Set<Long>? = null

    private var currentPlace: PublicPlace? = null
    private var lastProviderRoad: String? = null
    private var lastSweepStamp: NodeSweepPolicy.Last? = null
    private var lastFleetSweepMeasuredNothing = false
    private var lastFleetSweepWasCutShort = false
    private var sweptForACutShortSweep = false
    private var sweptForAWithheldSweep = false
    private var refusedSweepWasForced = false

    private var nodeCarryGeneration = 0
    private var nodeCarryTask: Job? = null
    private var nodeCarryRefreshGeneration = 0
    private var nodeCarryRefreshTask: Job? = null

    private var providerAnsweredAt: Instant? = null
    private var providerLookupFailedAt: Instant? = null
    private var providerLookupGeneration = 0
    private var providerFloorSaid = false

    fun noteServersLanded() {
        scope.launch(main) {
            fleet = withContext(io) { fleetNow() }
            readTheLevers()
            if (!askTheOwedRoad()) {
                considerNodeSweep()
            }
        }
    }

    fun refreshNodes(because: String? = null) {
        withTheLevers { considerNodeSweep(force = true, because = because, byHand = true) }
    }

    fun chooseWidth(width: Int) {
        // Clamps the width to 1 through 4, so 0 becomes 1 and 9 becomes 4; the clamped value is
        // the one both held and saved.
        val bounded = maxOf(1, minOf(width, 4))
        nodeCarryWidth = bounded
        // The held width changes at once, and only the save waits for the io dispatcher.
        writes.launch {
            withContext(io) { memory.nodeCarryWidth = bounded }
        }
    }

    fun close() {
        // A second close does nothing, so the carry is not cancelled twice.
        if (closed) {
            return
        }
        letThePreparationGo()
        cancelNodeCarry("the app's screen went away for good")
        closed = true
        watch?.cancel()
        watch = null
        roadWatch?.cancel()
        roadWatch = null
    }

    private fun startNodeSweepWatch() {
        // Only one watch loop runs at a time; later calls keep the existing one.
        if (watch != null) {
            return
        }
        watch = scope.launch(main) {
            while (isActive) {
                delay(tick)
                // Signed out skips this pass but keeps the loop alive for the next tick.
                if (!signedIn()) {
                    continue
                }
                readTheLevers()
                // A pass that asks the owed road does no provider refresh or sweep.
                if (askTheOwedRoad()) {
                    continue
                }
                if (mayAskTheProvider() && !providerResolving &&
                    (ProviderGate.isStale(providerAnsweredAt, now()) || providerLookupFailedAt != null)
                ) {
                    refreshProvider()
                }
                considerNodeSweep()
            }
        }
    }

    internal fun considerNodeSweep(
        force: Boolean = false,
        because: String? = null,
        providerJustAnswered: Boolean = false,
        byHand: Boolean = false,
    ) {
        // Before the fleet has loaded, or after close, nothing is logged either.
        if (closed || !loaded) {
            return
        }
        if (!signedIn()) {
            log("nodes: held \u2014 not signed in yet")
            return
        }
        if (debugHoldsEveryNode()) {
            sayTheLeverHolds()
            return
        }
        val tunnelState = this.tunnelState
        if (tunnelState == null) {
            holdForTheTunnel()
            return
        }
        if (tunnelState is TunnelState.Connecting) {
            log("nodes: held \u2014 a connect is under way, so nothing measured now is about either road")
            return
        }
        // The extension does the measuring here: a refresh by hand is passed on to it, and a sweep
        // from a tick is only held, with the log said once.
        if (CarrySweepHost.measurer(fleetSessionLive(tunnelState)) == CarrySweepHost.Tunnel) {
            if (byHand) {
                askTheExtensionToSweep(because ?: "Refresh")
                return
            }
            if (!extensionMeasuresSaid) {
                extensionMeasuresSaid = true
                log("nodes: held \u2014 the extension measures under this fleet session")
            }
            return
        }
        val decision = decide(force)
        if (!decision.shouldSweep) {
            log("nodes: held \u2014 " + decision.reason)
            return
        }
        // The held word already says no address answered /api/whoami, so asking again now would
        // only repeat that.
        if (decision.reason == "which network this is is not known yet" &&
            nodeCarryHeld == "No answer to /api/whoami from any address, so which network this is stays unknown and the fleet was not measured \u2014 nothing to file the result under"
        ) {
            return
        }
        val resumingACutShortSweep = decision.reason == "the last sweep never finished"
        val resumingAWithheldSweep = decision.reason == "the last sweep measured nothing"
        // The log reason comes first from leftover work, then from the caller's reason on a forced
        // sweep, and last from the policy.
        val leftover = CarryResume.leftover(decision.reason, carryWork, currentASN, fleet)
        val reason = leftover?.let { CarryResume.reason(it.size) }
            ?: (if (force) because else null)
            ?: decision.reason
        log(
            (if (reason == "which network this is is not known yet") "nodes: asking \u2014 " else "nodes: measuring \u2014 ") +
                reason
        )
        // A newer ask replaces an older refresh task, and the raised generation marks which one
        // owns the preparing state.
        nodeCarryRefreshTask?.cancel()
        val generation = ++nodeCarryRefreshGeneration
        carryPreparing = true
        // Started only after it is registered, so its completion always finds it.
        val task = scope.launch(main, start = CoroutineStart.LAZY) {
            runNodeSweep(
                providerJustAnswered,
                force,
                reason,
                generation,
                leftover,
                resumingACutShortSweep,
                resumingAWithheldSweep,
            )
        }
        task.invokeOnCompletion {
            // An older task that ends after a newer one began leaves the newer task's state alone.
            if (nodeCarryRefreshGeneration == generation) {
                nodeCarryRefreshTask = null
                carryPreparing = false
            }
        }
        nodeCarryRefreshTask = task
        task.start()
    }

    private suspend fun guardedSweep(body: suspend () -> Unit) {
        try {
            body()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("carry: not started \u2014 getting the run ready failed (" + e.javaClass.simpleName + ")")
            val nodeCarryTask = this.nodeCarryTask
            // The sweeping flag is cleared only when no carry run is alive to own it.
            if (nodeCarryTask == null || !nodeCarryTask.isActive) {
                this.nodeCarryTask = null
                isSweepingNodeCarry = false
            }
        }
    }

    /**
     * Holds only in a build where debugOnly is set, and only while the lever holds.
     */
    private fun debugHoldsEveryNode(): Boolean = debugOnly != null && leverHolds

    private fun sayTheLeverHolds() {
        // The flag lives on the launch, so this is said once per launch.
        if (launch.debugHeldSaid) {
            return
        }
        launch.debugHeldSaid = true
        log("nodes: held \u2014 a debug build measures only the nodes its lever names, and it names none: nothing is measured or asked")
    }

    private fun holdForTheTunnel() {
        if (tunnelUnknownSaid) {
            return
        }
        tunnelUnknownSaid = true
        log(
            if (tunnelFileWord?.claimsLiveProcess == true) {
                "nodes: held \u2014 the state file says a session is up, and this app has not heard the tunnel itself yet"
            } else {
                "nodes: held \u2014 this app has not heard the tunnel's word yet, and a session it cannot see is not measured beside"
            }
        )
    }

    private fun decide(force: Boolean): NodeSweepPolicy.Decision {
        fun ask(last: NodeSweepPolicy.Last?): NodeSweepPolicy.Decision = NodeSweepPolicy.decide(
            force,
            !launch.swept,
            isSweepingNodeCarry || carryPreparing,
            last,
            lastFleetSweepWasCutShort,
            sweptForACutShortSweep,
            lastFleetSweepMeasuredNothing,
            sweptForAWithheldSweep,
            false,
            currentASN,
            now(),
        )

        val decision = ask(lastSweepStamp)
        // The debug lever ignores the hour: hold only if the sweep would be held even with a fresh stamp.
        if (decision.shouldSweep && debugNoHour != null && leverNoHour) {
            val lastSweepStamp = this.lastSweepStamp
            // Asks again as if the last sweep had just stopped; if that would hold, only the hour
            // made this sweep due.
            if (!ask(lastSweepStamp?.copy(now())).shouldSweep) {
                return NodeSweepPolicy.Decision.Hold(decision.reason + " \u2014 the hour is not watched (debug lever)")
            }
        }
        return decision
    }

    private suspend fun sweepNodeCarry(
        reason: String,
        only: Long? = null,
        resuming: Set<Long>? = null,
        cutShortRetry: Boolean = false,
        withheldRetry: Boolean = false,
    ) {
        // A fresh sweep is neither a one-shot nor a resume.
        val freshSweep = only == null && resuming == null
        // The snapshot is kept even when the run is skipped below.
        val fleetList = withContext(io) { fleetNow() }
        this.fleet = fleetList
        var nodes = fleetList
            .filter { only == null || it.id == only }
            .filter { resuming == null || it.id in resuming }
        // Only a fresh sweep re-reads the ping map; a one-shot or a resume keeps the previous one.
        if (freshSweep) {
            carryOrderRTT = withContext(io) { rtt() }
        }
        // Ordered after filtering. A one-shot or resume orders by the previous sweep's map, which
        // may still be null.
        nodes = NodeCarryOrder.serversByPing(nodes, carryOrderRTT)
        val networkType: String
        val prepared = if (nodes.isNotEmpty()) {
            // A one-shot is allowed to run without a known physical interface. A whole sweep is
            // not.
            if (only == null && network.fingerprint() == "unknown") {
                log("carry: not started — no physical interface to measure by; asked again in a minute")
                return
            }
            networkType = networkTypeOf(network.fingerprint())
            NodeCarryNames.prepare(nodes, bridge.isAvailable(), resolveAll) { line ->
                log(line)
            }
        } else {
            // With no debug lever the filters cannot empty a non-empty fleet, so an empty list can
            // only mean it has not arrived.
            if (debugOnly == null) {
                log("carry: nothing to measure — the node list has not arrived yet")
                return
            }
            // The unfiltered list decides which of the two reasons is logged.
            val listArrived = withContext(io) { servers().isNotEmpty() }
            if (listArrived) {
                log("carry: nothing to measure — the debug lever names no node of the list")
            } else {
                log("carry: nothing to measure — the node list has not arrived yet")
            }
            return
        }
        // prepare has already logged its own lines through the callback, so this stops without
        // one.
        if (prepared == null) {
            return
        }
        // Preparation suspends, and the sweep may have been cancelled meanwhile.
        if (!coroutineContext.isActive) {
            log("carry: not started — the run was cancelled while it was getting ready")
            return
        }
        if (only == null && currentASN == null) {
            log("carry: not started — the road changed while the run was getting ready, and its provider is not known yet")
            return
        }
        // A resume only continues under the provider it was stamped for.
        if (resuming != null && carryWork?.asn != currentASN) {
            log("carry: not started — the provider changed while the resume was getting ready; deciding afresh")
            nodeCarryRefreshTask = null
            carryPreparing = false
            considerNodeSweep()
            return
        }
        val tunnel = tunnelState
        if (tunnel == null) {
            log("carry: not started — the tunnel's word was lost while the run was getting ready")
            return
        }
        // A tunnel that is still connecting counts as a live session.
        if (tunnel is TunnelState.Connecting || fleetSessionLive(tunnel)) {
            log("carry: not started — a session came up while the run was getting ready")
            return
        }
        // The memory reads come after the entry gates, so a skipped run never touches disk.
        val memoryEpoch = withContext(io) { memory.carryMemoryEpoch }
        carryMemoryEpoch = memoryEpoch
        val width = withContext(io) { memory.nodeCarryWidth }
        nodeCarryWidth = width
        // Sweeps never overlap: the previous one is cancelled.
        nodeCarryTask?.cancel()
        // Bumped before any picture can arrive. The throttle publishes only while the generation
        // still matches, so a superseded sweep's late pictures are dropped.
        val myGeneration = ++nodeCarryGeneration
        nodeCarryHeld = null
        // Only a whole sweep resets fleetSilence.
        if (only == null) fleetSilence = null
        isSweepingNodeCarry = true
        // Captured before the new run starts replacing pictures, so finishNodeSweep can compare
        // against the last finished one.
        val previousSweep = lastFinishedCarryPicture
        if (only == null) {
            launch.swept = true
            // The retry marks are sticky. A retry only sets its own mark, and only a fresh whole
            // sweep that is not a retry clears both. One-shots leave them untouched.
            if (cutShortRetry || withheldRetry) {
                if (cutShortRetry) sweptForACutShortSweep = true
                if (withheldRetry) sweptForAWithheldSweep = true
            } else {
                sweptForACutShortSweep = false
                sweptForAWithheldSweep = false
            }
        }
        carryRunIsSingleNode = only != null
        carryResuming = resuming
        carryRunTable = null
        // A resume continues from the current table when it still applies to this provider;
        // a one-shot starts from the current table as well.
        carryPassTable = if (resuming != null) {
            val candidate = nodeCarrySweep
            if (candidate != null && NodeCarryEvidence.applies(candidate, currentASN)) {
                candidate.stamping(reason)
            } else {
                null
            }
        } else if (only != null) {
            nodeCarrySweep
        } else {
            null
        }
        // The stamped table is published at once so the picture shows the resumed rows. When the
        // table no longer applies, the visible picture is left as it was.
        if (resuming != null) {
            carryPassTable?.let { nodeCarrySweep = it }
        }
        val active = activeNode(tunnel, nodes)
        val bridgeLine = bridge.isAvailable()
        val activeLine = active?.let { "node $it is ours and is left alone" } ?: "no connection of ours"
        log(
            "carry: $activeLine, bridge ${if (bridgeLine) "in this build" else "ABSENT"}, credential: " +
                "the fleet probe, not this device, AWG carry measured as ${NodeCarryStep.AwgTCP.rawValue}",
        )
        val engine = NodeCarryEngine.live(
            bridge, front, awgHandshake, central(), prepared.carryTargetIP,
            prepared.names, width,
            asn = currentASN,
            network = { network.identity() ?: "unknown" },
            now = now, wallClock = wallClock,
        )
        // One session for the whole run: the carry picture's sweep id.
        val carrySession = CarrySweepRun(engine)
        val sweepID = carrySession.sweepID
        val origin = reportOrigin()
        // Pictures reach nodeCarrySweep at most about once a second, published through writes.
        val throttle = PictureThrottle(
            1.toDuration(DurationUnit.SECONDS),
            now,
            PictureThrottle.mainActorAfter(writes),
            { picture: NodeCarrySweep ->
                if (nodeCarryGeneration == myGeneration) nodeCarrySweep = picture
            },
        )
        val pass = Pass(myGeneration, only, freshSweep, memoryEpoch, networkType, sweepID, origin, throttle, currentASN)
        // Per-sweep bookkeeping is reset before the first picture can reach onCarryPicture.
        carryRowsAnnounced = HashSet()
        carryUnitsRemembered = 0
        carryNoProviderSaid = false
        carryMemoryFailSaid = false
        reports?.newSweep()
        val onPicture = { picture: NodeCarrySweep, units: List<NodeCarryUnit> ->
            launchPictureWrite(pass, picture, units)
        }

        log("carry: measuring — $reason")
        // A local copy is captured so the coroutine uses the same watch the run was handed.
        val dialWatch = this.dialWatch
        // handleException cannot suspend, so the failure is reported as a failed pass on writes.
        val handler = CoroutineExceptionHandler { _, cause ->
            writes.launch { passFailed(pass, cause) }
        }
        // Started lazily so the job is stored in nodeCarryTask before its body runs. A later
        // sweep's cancel then always reaches it. Crashes go to passFailed through the handler.
        val job = scope.launch(this.engine + handler, CoroutineStart.LAZY) {
            val finished = carrySession.run(nodes, active, dialWatch, reason, only, onPicture)
            // Settled on main, after the pictures the run already handed to writes, so their
            // units are kept and queued before the pass's flush.
            withContext(main) { passEnded(pass, finished, previousSweep) }
        }
        nodeCarryTask = job
        job.start()
        // The caller stays suspended until the run finishes or is cancelled.
        job.join()
    }

    /** Land a partial picture on the writes scope. */
    private fun launchPictureWrite(pass: Pass, partial: NodeCarrySweep, units: List<NodeCarryUnit>) {
        writes.launch { partialLanded(pass, partial, units) }
    }

    private fun partialLanded(pass: Pass, partial: NodeCarrySweep, units: List<NodeCarryUnit>) {
        pass.remembered += keepCarryUnits(units, partial, pass)

        // Units are kept above even for a stale pass. A stale pass returns here, so it changes no
        // screen state, persists nothing and narrates nothing.
        if (nodeCarryGeneration != pass.generation) return

        // Once the screen stream is finished, nothing more is offered, but persisting and
        // narration below still run.
        if (!pass.toScreen.isFinished) {
            carryRunTable = partial
            if (pass.wholeFleet) {
                carryPassTable = partial
                lastSweepStamp = NodeSweepPolicy.Last(partial.startedAt, partial.asn)
            } else {
                // A partial pass merges onto the existing table and leaves lastSweepStamp as it
                // was.
                carryPassTable = carryPassTable?.writing(partial) ?: partial
            }
            carryPassTable?.let { pass.toScreen.offer(it) }
        }

        // What was asked, taken from the rows that just landed.
        partial.asn?.let { asn ->
            val asked = partial.rows.filter { CarryResume.wasAsked(it) && it.serverID !in carryRowsAnnounced }
                .map { it.serverID }
            if (asked.isNotEmpty()) {
                // Epoch and time are read now, so the write records the moment of landing, not
                // when the coroutine runs.
                val epoch = carryMemoryEpoch
                val savedAt = now()
                // Persist which rows were asked, off the main thread.
                writes.launch { withContext(io) { memory.noteNodeCarryAsked(asked, asn, savedAt, epoch) } }
            }
        }

        // Narrate each row once, the moment it settles.
        for (row in partial.rows) {
            // add() runs only for settled rows with steps, so a row still without steps stays
            // unannounced and can be narrated later.
            if (!row.isSettled || row.steps.isEmpty() || !carryRowsAnnounced.add(row.serverID)) continue
            // Whole seconds, truncated. For example, 42.9s after startedAt prints "+42s".
            val at = java.time.Duration.between(partial.startedAt, now()).seconds
            log("carry: ${row.serverName} settled at +${at}s \u2192 ${NodeCarryVerdict.tapeWord(row)}")
        }
    }


    /** Settle a finished pass: show, remember or drop its picture by the outcome, then log the tape. */
    private suspend fun passEnded(pass: Pass, finish: CarrySweepRun.Finish, pictureBefore: NodeCarrySweep?) {
        val sweep = finish.sweep
        val only = pass.only
        pass.toScreen.finish()
        // A newer pass took over: keep what settled, show nothing.
        if (nodeCarryGeneration != pass.generation) {
            pass.remembered = pass.remembered + keepCarryUnits(finish.closing.release, sweep, pass)
            noteThePassMeasuredOn(pass, sweep.asn)
            return
        }
        val sleptThrough = NodeSweepPolicy.sleptThrough(sweep.startedAt, null)
        // A whole-fleet sweep replaces the picture outright. A partial pass is laid over the pass
        // table and corrected against its own sweep.
        val merged = if (pass.wholeFleet) {
            sweep
        } else {
            NodeCarryEvidence.correcting(carryPassTable?.writing(sweep), sweep)
        }
        // Both tables are cleared whatever the outcome, so the next pass starts from none.
        carryPassTable = null
        carryRunTable = null
        // A one-node pass pays down owed work. When nothing is left owed, the fleet sweep no
        // longer counts as cut short.
        if (only != null) {
            val work = carryWork
            if (work != null) {
                carryWork = work.paying(sweep)
                if (carryWork == null) {
                    lastFleetSweepWasCutShort = false
                }
            }
        }
        if (only == null) {
            lastSweepStamp = NodeSweepPolicy.Last(merged.startedAt, merged.asn)
            val work = CarryWork.owed(sweep)
            val evidence = finish.outcome is CarrySweepOutcome.Evidence
            lastFleetSweepWasCutShort = work != null
            // Owed work is kept only when the sweep brought evidence. Otherwise a resume would
            // chase an unmeasured picture.
            carryWork = if (evidence) work else null
            val resuming = carryResuming
            if (resuming != null) {
                // Another resume is allowed only if this one brought evidence and finished some of
                // the nodes it was resuming.
                val another = evidence && CarryResume.progressed(resuming, work)
                val left = work?.remaining?.intersect(resuming)?.size ?: 0
                sweptForACutShortSweep = !another
                log(
                    "carry: the resume left $left of ${resuming.size} nodes unfinished" +
                        (if (another) " — another may follow" else " — no progress, the retry is spent"),
                )
                carryResuming = null
            }
        }
        val outcome = finish.outcome
        if (only == null) {
            // Only fleet sweeps decide whether the last sweep measured nothing; one-node passes
            // leave it as it was.
            lastFleetSweepMeasuredNothing = outcome is CarrySweepOutcome.Withheld
        }
        // Whether Central answered; only a blackout asks it.
        var centralAnswered = true
        when (outcome) {
            CarrySweepOutcome.Evidence -> {
                nodeCarrySweep = merged
                lastFinishedCarryPicture = merged
                // The epoch is read before launching, so the write carries this pass's epoch even
                // if the memory moves on before it runs.
                val epoch = pass.memoryEpoch
                writes.launch {
                    withContext(io) {
                        memory.saveNodeCarrySweep(merged, epoch)
                    }
                }
                if (only == null) {
                    fleetSilence = null
                }
            }
            is CarrySweepOutcome.Intercepted -> {
                nodeCarrySweep = merged
                nodeCarryHeld = "not filed: ${outcome.reason}"
                if (only == null) {
                    fleetSilence = FleetSilence.TlsIntercepted
                }
                log("carry: ${outcome.reason} — the picture is shown and neither remembered nor sent")
            }
            is CarrySweepOutcome.Withheld -> {
                // Withheld and blackout outcomes measured nothing, so the picture from before the
                // pass is put back.
                nodeCarrySweep = pictureBefore
                nodeCarryHeld = "not measured: ${outcome.reason}"
                log("carry: withheld by this device (${outcome.reason}) — nothing measured, the last picture stands")
            }
            CarrySweepOutcome.Blackout -> {
                nodeCarrySweep = pictureBefore
                nodeCarryHeld = "nothing answered from here — the last picture stands"
                // Any failure of the probe, cancellation included, counts as Central not
                // answering.
                centralAnswered = try {
                    controlPlane()
                } catch (e: CancellationException) {
                    false
                } catch (e: Exception) {
                    false
                }
                // controlPlane() suspends, so a newer pass may have begun meanwhile. A stale pass
                // returns here and skips everything below: the sweeping flag, the kept units, the
                // queued reports and the tape.
                if (nodeCarryGeneration != pass.generation) return
                val silence = FleetSilence.judge(centralAnswered)
                fleetSilence = silence
                log("carry: nothing answered anywhere — ${silence.title}; keeping the picture measured before")
            }
        }
        isSweepingNodeCarry = false
        nodeCarryTask = null
        val closing = finish.closing
        if (closing.intercepted) {
            log("carry: the network answered the handshake in the nodes' place — the held verdicts are dropped, not remembered, not sent")
        }
        pass.remembered = pass.remembered + keepCarryUnits(closing.release, sweep, pass)
        if (closing.unanswered.isNotEmpty()) {
            // Unanswered steps reach the fleet only from a fleet sweep, when Central answered and
            // the app stayed awake. Otherwise the silence may be this device's own.
            if (only == null && centralAnswered && !sleptThrough) {
                log(
                    "carry: ${closing.unanswered.size} unanswered steps go to the fleet as a fact about this network — Central answers from here",
                )
                reports?.enqueueAll(closing.unanswered, pass.sweepID, pass.networkType, pass.origin)
            } else {
                log(
                    "carry: ${closing.unanswered.size} unanswered steps go nowhere" +
                        (if (sleptThrough) " — the app slept during this sweep"
                        else if (centralAnswered) "" else " — Central did not answer from here either"),
                )
            }
        }
        // The queue is flushed after every pass, even when nothing new was queued, so earlier
        // reports still go out.
        reports?.let { queue ->
            scope.launch(io) {
                queue.flush()
            }
        }
        currentASN?.let { asn ->
            val sent = if (only == null) "; ${reports?.sent ?: 0L} sent so far" else ""
            log(
                "carry: the memory for AS$asn took $carryUnitsRemembered steps during this sweep" + sent +
                    (if (finish.droppedAsNap > 0) "; ${finish.droppedAsNap} refused as a nap on the clock" else ""),
            )
        }
        val roads = NodeCarrySummary.counts(merged).byRoad.joinToString(", ") {
            it.way.rawValue + " " + NodeCarrySummary.carriedText(it.carried)
        }
        val unfinished = NodeCarrySummary.unfinished(sweep)
        log(
            "carry done" +
                (if (only != null) " (one node)" else if (pass.wholeFleet) "" else " (finishing the last sweep)") +
                " — ${merged.rows.size} nodes, $roads, " +
                NodeCarrySummary.bytesText(sweep.bytesReceived) +
                (if (unfinished > 0) "; CUT SHORT: $unfinished unfinished" else ""),
        )
        flushCarryMemoryNow()
        noteThePassMeasuredOn(pass, sweep.asn)
        // One tape line per node: each settled step with its timing or its word.
        for (row in sweep.rows) {
            // Walking the step entries keeps one fixed order on every line. Steps still pending or
            // running are left off.
            val steps = NodeCarryStep.entries.mapNotNull { step ->
                val result = row.steps[step] ?: return@mapNotNull null
                when (result.state) {
                    NodeCarryState.Ok ->
                        "${step.rawValue}=ok/${result.ms ?: 0L}" + (result.kbps?.let { "/${it}kbps" } ?: "")
                    NodeCarryState.Pending, NodeCarryState.Running -> null
                    else ->
                        "${step.rawValue}=${stateWord(result.state)}" + (result.word?.let { "($it)" } ?: "")
                }
            }
            log(
                "  ${row.serverName}: ${steps.joinToString(" ")}  → ${NodeCarryVerdict.tapeWord(row)}" +
                    (row.measuredMs?.let { " · $it ms on the node's own clock" } ?: ""),
            )
        }
    }

    /** Say a failed pass once; if it is still the current one, restore the last finished picture. */
    private fun passFailed(pass: Pass, e: Throwable) {
        // A pass reports its failure at most once, however many times it fails.
        if (pass.failureSaid) return
        pass.failureSaid = true
        pass.toScreen.finish()
        log("carry: the sweep failed (${e.javaClass.simpleName}) — what settled is kept; the next sweep may run")
        // Only the current, still-running pass restores the last finished picture. A stale failure
        // only logs.
        if (nodeCarryGeneration == pass.generation && isSweepingNodeCarry) {
            isSweepingNodeCarry = false
            nodeCarryTask = null
            carryPassTable = null
            carryRunTable = null
            carryResuming = null
            nodeCarrySweep = lastFinishedCarryPicture
            flushCarryMemoryNow()
            noteThePassMeasuredOn(pass, pass.asn)
        }
    }
    /**
     * Cancels an in-flight node sweep and settles what it measured: the
     * leftovers of the pass are shown and filed, and a cut-short fleet
     * sweep's leftovers become carry work that is still owed.
     */
    internal fun cancelNodeCarry(because: String) {
        // This flush runs before the null check, so the memory is flushed even when no sweep is in
        // flight.
        flushCarryMemoryNow()
        val task = nodeCarryTask ?: return
        val swept = carryUnitsRemembered
        log("carry: stopped — $because; $swept steps already in the memory")
        task.cancel()
        nodeCarryTask = null
        nodeCarryGeneration++
        isSweepingNodeCarry = false
        val cancelled = NodeCarryStepResult.skipped("the sweep was cancelled")
        // The pass table is preferred; without one, the shown sweep is settled instead.
        val table = carryPassTable ?: nodeCarrySweep
        carryPassTable = null
        table?.settlingLeftovers(cancelled)?.let { settled ->
            val rankedByNeed = !carryRunIsSingleNode && carryResuming == null
            nodeCarrySweep = CarryCutPicture.shown(settled, lastFinishedCarryPicture, rankedByNeed)
            CarryCutPicture.filed(settled, rankedByNeed)?.let { evidence ->
                val epoch = carryMemoryEpoch
                writes.launch {
                    withContext(io) { memory.saveNodeCarrySweep(evidence, epoch) }
                }
            }
        }
        // What the cut-short fleet sweep was measuring is still owed.
        if (!carryRunIsSingleNode) {
            lastFleetSweepWasCutShort = true
            carryRunTable?.settlingLeftovers(cancelled)?.let { leftovers ->
                carryWork = if (carryResuming != null) carryWork?.paying(leftovers) else CarryWork.owed(leftovers)
            }
        }
        carryRunTable = null
        carryResuming?.let { resuming ->
            val progressed = CarryResume.progressed(resuming, carryWork)
            // For example, resuming {1, 2, 3} with {2, 5} still remaining gives 1 of 3 unfinished.
            val unfinished = carryWork?.remaining?.intersect(resuming)?.size ?: 0
            // A resume cut without progress spends its retry.
            sweptForACutShortSweep = !progressed
            log(
                "carry: the resume was cut with $unfinished of ${resuming.size} nodes unfinished" +
                    if (progressed) " — another may follow" else " — no progress, the retry is spent"
            )
        }
        // Cleared so the next sweep is not taken for a resume.
        carryResuming = null
    }

    private fun stopCarrySweepForAConnect() {
        nodeCarryRefreshTask?.cancel()
        nodeCarryRefreshTask = null
        cancelNodeCarry(because = "a connect started, and what it measures next would be a different road")
    }

    /** Stops a running sweep or its preparation before a dial. */
    fun stopTheSweepForADial() {
        // Guarded so that an idle model neither flushes memory nor logs a stop.
        if (nodeCarryTask != null || nodeCarryRefreshTask != null) stopCarrySweepForAConnect()
    }

    /** Kills the preparation, outdates its verdict and clears the preparing flag. */
    private fun letThePreparationGo() {
        nodeCarryRefreshTask?.cancel()
        nodeCarryRefreshTask = null
        // Bumping the generation marks a preparation that finishes later as stale.
        nodeCarryRefreshGeneration++
        carryPreparing = false
    }

    /** Hands a sweep to the extension; with no line to it, that counts as no answer. */
    private fun askTheExtensionToSweep(because: String) {
        log("nodes: $because — handed to the extension, which measures under this fleet session")
        val line = tunnelSweepLine
        if (line == null) {
            extensionAnswered(null)
            return
        }
        // The answer may arrive on any thread; it is handled on main.
        line(because) { answer ->
            scope.launch(main) { extensionAnswered(answer) }
        }
    }

    internal fun extensionAnswered(answer: String?) {
        log("nodes: the extension answered ${answer?.let { "\"$it\"" } ?: "nothing"}")
        if (answer == null && !closed) {
            val state = tunnelState
            if (state != null && fleetSessionLive(state)) {
                log("nodes: no sweep answered under this fleet session — nothing is measured until its next connect, and this app measures nothing beside it")
                // The last finished picture is restored only when the extension's running sweep
                // was on screen.
                if (tunnelSweepRunning) {
                    tunnelSweepRunning = false
                    nodeCarrySweep = lastFinishedCarryPicture
                }
            }
        }
    }

    /**
     * Adopts the tunnel's sweep as this screen's picture, when the stored
     * word is new and belongs to the stored memory epoch.
     */
    private fun adoptTheTunnelsSweep() {
        if (closed || !loaded || !mayDrawTheTunnelsSweep()) return
        scope.launch(main) {
            // Holding the lock across the read and the draw keeps two adopts from both passing the
            // drawn-id check and drawing out of order.
            drawing.withLock {
                val read = withContext(io) { TunnelWord(memory, fleet) }
                // Rechecked after the read, since the session or an own sweep may have changed
                // while memory was read on io.
                if (!closed && mayDrawTheTunnelsSweep()) {
                    val word = read.word
                    // A word from another memory epoch is ignored, and the same id is never drawn
                    // twice.
                    if (word != null && word.id != tunnelSweepDrawn && word.epoch == read.epoch) {
                        drawTheTunnelsSweep(word, read.fleet)
                    }
                }
            }
        }
    }

    /** Whether the tunnel's sweep may be drawn: a live fleet session and no own sweep running. */
    private fun mayDrawTheTunnelsSweep(): Boolean {
        val state = tunnelState ?: return false
        return !isSweepingNodeCarry && fleetSessionLive(state)
    }

    private fun drawTheTunnelsSweep(word: TunnelCarrySweep, among: List<Server>) {
        // The id is recorded before any branch, so a running word is not redrawn either.
        tunnelSweepDrawn = word.id
        if (word.running) {
            tunnelSweepRunning = true
            word.sweep?.let { nodeCarrySweep = it }
            nodeCarryHeld = null
            return
        }
        tunnelSweepRunning = false
        val sweep = word.sweep
        if (word.evidence && sweep != null) {
            nodeCarrySweep = sweep
            lastFinishedCarryPicture = sweep
            lastSweepStamp = NodeSweepPolicy.Last(sweep.startedAt, sweep.asn)
            carryWork = CarryWork.owed(sweep, among)
            // The fleet sweep counts as cut short exactly when its sweep still leaves carry work
            // owed.
            lastFleetSweepWasCutShort = carryWork != null
            nodeCarryHeld = null
            fleetSilence = null
            return
        }
        // A word without a sweep leaves the last finished picture showing.
        nodeCarrySweep = word.sweep ?: lastFinishedCarryPicture
        nodeCarryHeld = word.held
    }

    private fun forgetTheTunnelsSweep() {
        extensionMeasuresSaid = false
        // The said flag resets even when no tunnel sweep is drawn.
        if (!tunnelSweepRunning) return
        tunnelSweepRunning = false
        nodeCarrySweep = lastFinishedCarryPicture
    }

    fun recheckNode(id: Long) {
        withTheLevers { recheck(id) }
    }

    /** Rechecks one node: waits for the provider's answer, then measures the node under the sweep
     *  guard. Held while the tunnel is unknown or moving, while the extension measures under this
     *  fleet session, or while a fleet sweep runs. */
    private fun recheck(id: Long) {
        // Nothing is rechecked before the memory has been read or after the model is closed.
        if (closed || !loaded) return
        if (debugHoldsEveryNode()) return sayTheLeverHolds()
        val tunnelState = this.tunnelState
            ?: return holdForTheTunnel()
        if (CarrySweepHost.measurer(fleetSessionLive(tunnelState)) == CarrySweepHost.Tunnel) {
            log("nodes: held — the extension measures under this fleet session; " +
                "one node is rechecked with no tunnel up")
            return
        }
        if (tunnelState is TunnelState.Connecting) {
            log("nodes: held — the tunnel is moving, " +
                "the recheck waits for the next Refresh")
            return
        }
        if (isSweepingNodeCarry || carryPreparing) {
            log("nodes: held — a fleet sweep is running; " +
                "the recheck waits for it")
            return
        }
        // Replace, never stack: the generation identifies the job that may reopen the seat when it finishes.
        nodeCarryRefreshTask?.cancel()
        // Taken before launch so the completion handler compares against the number this job was
        // given.
        val generation = ++nodeCarryRefreshGeneration
        // Started lazily so the completion handler is attached and the handle is stored before the
        // body can run, even when the job finishes at once.
        val task = scope.launch(main, start = CoroutineStart.LAZY) {
            // A new lookup starts only when none is running and the last answer is stale or the
            // last lookup failed.
            if (!providerResolving &&
                (ProviderGate.isStale(providerAnsweredAt, now()) || providerLookupFailedAt != null)) {
                refreshProvider()
            }
            // Join an answer already flying rather than deciding first.
            while (providerResolving) delay(100.milliseconds)
            val verdict = ProviderGate.decide(currentASN, false, providerAnsweredAt, providerLookupFailedAt, now())
            if (verdict !is ProviderGate.Verdict.Proceed) {
                log("nodes: recheck not started \u2014 This node was not measured: no answer to /api/whoami from any address, so which network this is stays unknown and there is nothing to file the result under")
                if (nodeCarryHeld != "No answer to /api/whoami from any address, so which network this is stays unknown and the fleet was not measured \u2014 nothing to file the result under") {
                    nodeCarryHeld = "This node was not measured: no answer to /api/whoami from any address, so which network this is stays unknown and there is nothing to file the result under"
                }
                return@launch
            }
            guardedSweep { sweepNodeCarry("one node, by hand", id) }
        }
        // Only the newest recheck may reopen the seat when it completes.
        task.invokeOnCompletion {
            // A recheck cancelled by a newer one still completes; this check keeps it from
            // clearing the newer job's handle or seat.
            if (nodeCarryRefreshGeneration == generation) {
                nodeCarryRefreshTask = null
                carryPreparing = false
            }
        }
        nodeCarryRefreshTask = task
        task.start()
    }

    /**
     * The trash: clears the measured memory on disk and, when that worked, everything drawn from it,
     * then measures again from nothing. When the clear fails, what stayed on disk is adopted back.
     */
    fun forgetNodeMemory() {
        if (closed) return
        if (!loaded) {
            log("nodes: the memory is still being read \u2014 nothing was cleared; the trash asks again once it is")
            return
        }
        cancelNodeCarry("the memory was cleared by hand")
        // Counted before the clear so the log can say how many records were forgotten.
        val providers = nodeCarrySweepsByASN.size
        scope.launch(main) {
            val cleared = withContext(io) {
                try {
                    memory.clearNodeCarrySweeps()
                    true
                } catch (error: IOException) {
                    // Only an IOException reads as not cleared; any other exception propagates.
                    false
                }
            }
            // Read back whether or not the clear worked; keepCarryUnits drops units from any pass
            // whose epoch differs from this one.
            carryMemoryEpoch = withContext(io) { memory.carryMemoryEpoch }
            // Unfiled batches are dropped in both outcomes.
            carryMemoryToFile.clear()
            if (cleared) {
                nodeCarrySweepsByASN = emptyMap()
                nodeCarrySweep = null
                lastFinishedCarryPicture = null
                lastSweepStamp = null
                lastFleetSweepWasCutShort = false
                carryWork = null
                lastFleetSweepMeasuredNothing = false
                nodeCarryHeld = null
                fleetSilence = null
                carryOrderRTT = emptyMap()
                log("nodes: memory cleared by hand \u2014 " + providers +
                    " provider record(s) forgotten, measuring again from nothing")
                considerNodeSweep(force = true, because = "the memory was cleared by hand")
                return@launch
            }
            log("nodes: the memory could not be cleared \u2014 what stayed on disk is kept, and nothing is measured afresh")
            // The clear failed, so what stayed on disk is adopted back.
            adoptTheFiledCarryMemory()
        }
    }

    /**
     * Clears everything measured under the outgoing account from the screen and from the carry
     * engine, and reads a fresh memory epoch back.
     */
    fun onSignedOut() {
        letThePreparationGo()
        cancelNodeCarry("the account was signed out")
        tunnelSweepRunning = false
        tunnelSweepDrawn = null
        extensionMeasuresSaid = false
        nodeCarrySweep = null
        lastFinishedCarryPicture = null
        lastSweepStamp = null
        lastFleetSweepWasCutShort = false
        carryWork = null
        lastFleetSweepMeasuredNothing = false
        fleetSilence = null
        nodeCarryHeld = null
        nodeCarrySweepsByASN = emptyMap()
        carryMemoryToFile.clear()
        // Reports queued under the outgoing account are dropped with the rest.
        reports?.clear()
        // No pass in flight matches this epoch until the new one is read back.
        carryMemoryEpoch = Long.MIN_VALUE
        writes.launch { carryMemoryEpoch = withContext(io) { memory.carryMemoryEpoch } }
    }

    /** Remembers the units of a pass still in the current memory epoch; returns how many were kept. */
    private fun keepCarryUnits(units: List<NodeCarryUnit>, of: NodeCarrySweep, pass: Pass): Int {
        // An empty pass, or one begun under an older memory epoch, keeps nothing and returns 0.
        if (units.isNotEmpty() && pass.memoryEpoch == carryMemoryEpoch) {
            val remembered = rememberCarryUnits(units, of, pass.memoryEpoch)
            // Only full passes are reported.
            if (pass.only == null) {
                reports?.enqueueAll(units, pass.sweepID, pass.networkType, pass.origin)
            }
            return remembered
        }
        return 0
    }

    private fun rememberCarryUnits(units: List<NodeCarryUnit>, of: NodeCarrySweep, epoch: Long): Int {
        val asn = of.asn
        // With no provider there is no key to file under; this is said once per model.
        if (asn == null) {
            if (!carryNoProviderSaid) {
                carryNoProviderSaid = true
                log("carry: not remembered \u2014 no provider is known for this road yet")
            }
            return 0
        }
        val batch = NodeCarryMemory.Batch(asn, units, of.network, of.reason, of.width, epoch)
        nodeCarrySweepsByASN = nodeCarrySweepsByASN +
            (asn to NodeCarryMemory.file(batch, nodeCarrySweepsByASN[asn], now()))
        carryMemoryToFile.add(batch)
        scheduleCarryMemorySave()
        carryUnitsRemembered += units.size
        return units.size
    }

    /** Files the remembered batches one second after the last one arrived. */
    private fun scheduleCarryMemorySave() {
        // Each new batch restarts the wait; batches at 0 s, 0.5 s and 0.9 s give one save near 1.9
        // s.
        carryMemorySaveTask?.cancel()
        carryMemorySaveTask = writes.launch {
            delay(1.seconds)
            // Cleared before filing, so a batch that arrives during the write starts its own save
            // instead of cancelling this one.
            carryMemorySaveTask = null
            fileCarryMemory()
        }
    }

    private fun flushCarryMemoryNow() {
        // With no save pending there is nothing to flush.
        val pending = carryMemorySaveTask ?: return
        pending.cancel()
        carryMemorySaveTask = null
        fileCarryMemory()
    }

    private fun fileCarryMemory() {
        if (carryMemoryToFile.isEmpty()) return
        writes.launch {
            // The mutex keeps filings one at a time, so two writes never take the same batches.
            filing.lock()
            try {
                val batches = carryMemoryToFile.toList()
                if (batches.isEmpty()) return@launch
                val now = now()
                val answer = withContext(io) { memory.fileCarryUnits(batches, now) }
                when (answer) {
                    is CarryMemoryStore.CarryFiling.Filed -> {
                        // Removal is by identity against the snapshot, so batches queued while the
                        // write ran stay for the next filing.
                        carryMemoryToFile.removeAll { batch -> batches.any { other -> batch === other } }
                        nodeCarrySweepsByASN = drawnOver(answer.memory)
                        return@launch
                    }
                    CarryMemoryStore.CarryFiling.Stale -> {
                        // The store moved to a new epoch: take it and reload what it holds.
                        carryMemoryToFile.removeAll { batch -> batches.any { other -> batch === other } }
                        carryMemoryEpoch = withContext(io) { memory.carryMemoryEpoch }
                        adoptTheFiledCarryMemory()
                    }
                    CarryMemoryStore.CarryFiling.Failed -> {
                        // The failure is logged only the first time; the batches stay queued.
                        if (!carryMemoryFailSaid) {
                            carryMemoryFailSaid = true
                            log("carry: the memory could not be written — the steps wait for the next filing")
                        }
                        return@launch
                    }
                }
            } finally {
                filing.unlock()
            }
        }
    }

    private suspend fun adoptTheFiledCarryMemory() {
        // Batches from an older epoch are dropped; only ones matching the adopted epoch are folded
        // over the reload.
        carryMemoryToFile.removeAll { batch -> batch.epoch != carryMemoryEpoch }
        val filed = withContext(io) { memory.loadNodeCarrySweeps() }
        val merged = drawnOver(filed)
        // Assigning only on change leaves the map untouched when the reload matches.
        if (merged != nodeCarrySweepsByASN) nodeCarrySweepsByASN = merged
    }

    private fun drawnOver(
        filed: Map<Long, NodeCarrySweep>
    ): Map<Long, NodeCarrySweep> {
        val merged = LinkedHashMap(filed)
        // Batches still waiting to be filed are folded over the filed sweeps.
        for (batch in carryMemoryToFile) {
            // Batches fold in queue order, so a later batch for the same asn lands over an earlier
            // one.
            merged[batch.asn] = NodeCarryMemory.file(
                batch, merged[batch.asn], now())
        }
        return merged
    }

    /** Files, under [asn], that a remembered pass was measured now. */
    private fun noteThePassMeasuredOn(pass: Pass, asn: Long?) {
        // Nothing is filed with no provider to file under, or for a pass that remembered nothing.
        if (asn == null || pass.remembered == 0) return
        // Time and epoch are taken now, so the filing carries the moment of measuring, not the
        // moment the write runs.
        val at = now()
        val epoch = pass.memoryEpoch
        writes.launch {
            // Filings from several passes are written one at a time.
            filing.withLock {
                withContext(io) { memory.noteMeasuredOn(asn, at, epoch) }
            }
        }
    }

    /**
     * Notes the road the network is on now and asks the provider about it if
     * it changed. With the tunnel down, a running sweep is cancelled and the
     * known provider is forgotten before asking.
     */
    internal fun noteProviderRoad(road: String, tunnelDown: Boolean) {
        if (closed || road == "unknown") return
        // Being back on the road already asked about leaves nothing owed.
        if (road == lastProviderRoad) { roadOwed = null; return }
        // The change is kept and asked later through askTheOwedRoad.
        if (!mayAskTheProvider()) { roadOwed = road; return }
        roadOwed = null
        if (tunnelDown) {
            if (isSweepingNodeCarry) {
                // Read before cancelNodeCarry runs, so it is the value of the sweep being
                // cancelled.
                val wasOneNode = carryRunIsSingleNode
                cancelNodeCarry("the road moved — the provider's answer on the new one decides what follows")
                if (!wasOneNode) sweptForACutShortSweep = false
                letThePreparationGo()
            }
            // With the provider forgotten, any answer naming an AS counts as a change and can
            // start a sweep.
            currentASN = null
            currentASName = null
            currentPlace = null
        }
        // A failed lookup on the road just left says nothing about this one.
        providerLookupFailedAt = null
        providerFloorSaid = false
        askProvider(road)
        if (tunnelDown) considerNodeSweep()
    }

    /**
     * Asks about the owed road once asking is allowed; returns whether the
     * tunnel was down when it did.
     */
    private fun askTheOwedRoad(): Boolean {
        val road = roadOwed ?: return false
        if (closed || !loaded || !mayAskTheProvider()) return false
        // Cleared only once asking is allowed; otherwise the road stays owed.
        roadOwed = null
        if (road == lastProviderRoad) return false
        // Read once, so the state passed on and the state returned are the same.
        val down = tunnelIsDown()
        noteProviderRoad(road, down)
        return down
    }

    /**
     * Starts a provider lookup unless a recent failure holds it back while the
     * app is in the background; returns whether one was started. The hold is
     * logged once until it is reset.
     */
    internal fun refreshProvider(): Boolean {
        val failedAt = providerLookupFailedAt
        if (failedAt != null && !appInFront) {
            // Elapsed time in seconds, compared with the floor in whole seconds; a failure 90 000
            // ms ago gives 90.0, still held back by a floor of 120 s.
            val seconds = java.time.Duration.between(failedAt, now()).toMillis() / 1000.0
            if (seconds < providerLookupRetryFloor.inWholeSeconds) {
                if (!providerFloorSaid) {
                    providerFloorSaid = true
                    log(String.format(Locale.ROOT, "provider: not asked again — the last lookup found nobody %.0f s ago; the app is in the background and the road has not changed", seconds))
                }
                return false
            }
        }
        providerResolving = true
        // Taken before launching, so any later call makes this lookup stale.
        val generation = ++providerLookupGeneration
        scope.launch(main) {
            val fingerprint = network.fingerprint()
            // With no physical interface to ask by, nobody is asked.
            val asked = fingerprint != "unknown"
            // The door is read on both sides of the lookup; a switch during it marks the answer as
            // not the phone's own.
            val doorBefore = doorTag()
            val place = if (asked) {
                try {
                    whoami()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            } else null
            val doorAfter = doorTag()
            // Only the newest lookup may write its answer.
            if (generation != providerLookupGeneration) {
                log("provider: a later lookup superseded this one — its answer is dropped")
                return@launch
            }
            // Only the newest lookup clears it, so a stale one cannot end a lookup still running.
            providerResolving = false
            if (place == null) {
                // The failure is remembered only if somebody was asked.
                if (asked) providerLookupFailedAt = now()
                // The next hold by the retry floor is logged again.
                providerFloorSaid = false
                log(
                    if (asked) "provider: unknown — no address answered /api/whoami off-tunnel"
                    else "provider: unknown — no physical interface to ask by, so nobody was asked",
                )
                return@launch
            }
            providerLookupFailedAt = null
            providerAnsweredAt = now()
            // An answer asked on a door other than the phone's own is not the
            // phone's address.
            providerThroughFront = !phonesDoor(doorBefore) || !phonesDoor(doorAfter)
            // Compared before currentASN is overwritten.
            val asnChanged = currentASN != place.asn
            currentASN = place.asn
            currentASName = place.asName
            currentPlace = place
            if (asnChanged) {
                val asn = place.asn
                // Checked before refreshProviderVouched, so the note tells whether the provider
                // was known before this answer.
                val remembered = asn?.let { nodeCarrySweepsByASN[it] } != null
                // A provider met for the first time has nodes listed on the
                // operator's word until the sweep proves them.
                val added = withContext(io) { countVouchedServers(asn) }
                val note = when {
                    remembered -> " — remembered; the list is drawn from it while the sweep runs"
                    added > 0 -> " — new here; $added nodes listed on the operator's word while the sweep proves them"
                    else -> " — new here; the list fills as the sweep proves nodes"
                }
                log("provider: ${if (asn == null) "AS?" else "AS$asn"} ${place.asName ?: ""}$note")
            }
            // A node left unmeasured because the provider was unknown is no
            // longer held once the provider answers.
            if (place.asn != null && nodeCarryHeld ==
                "This node was not measured: no answer to /api/whoami from any address, so which network this is stays unknown and there is nothing to file the result under"
            ) nodeCarryHeld = null
            // A sweep refused for want of a provider is asked again now that
            // the provider is known.
            if (place.asn != null && nodeCarryHeld ==
                "No answer to /api/whoami from any address, so which network this is stays unknown and the fleet was not measured — nothing to file the result under"
            ) {
                nodeCarryHeld = null
                // The retried sweep keeps whether the refused one was forced.
                considerNodeSweep(
                    refusedSweepWasForced,
                    "the provider answered after the sweep was refused",
                    true,
                )
            } else if (asnChanged && place.asn != null) {
                // A sweep running for another provider is restarted; with no
                // sweep running or being prepared, one is considered.
                if (isSweepingNodeCarry && nodeCarrySweep?.asn != place.asn) {
                    // Forced, because a sweep is already running and has to be replaced.
                    considerNodeSweep(
                        true,
                        "the provider changed under a running sweep — restarting it",
                        true,
                    )
                } else if (!isSweepingNodeCarry && !carryPreparing) {
                    // Nothing is started while a sweep runs for this provider or one is being
                    // prepared.
                    considerNodeSweep()
                }
            }
        }
        // True means a lookup was launched, not that it was answered.
        return true
    }

    /** Starts a provider lookup and records the road it was asked for. */
    private fun askProvider(onRoad: String) {
        refreshProvider()
        lastProviderRoad = onRoad
    }

    /** The phone's origin as the last answered lookup placed it, unless it was asked on another door. */
    internal fun reportOrigin(): PhoneOrigin? {
        // Null when either door reading was not the phone's own.
        if (providerThroughFront) return null
        return PhoneOrigin.from(currentPlace)
    }

    /** The fleet, narrowed to the debug-only set of server ids when one is given. */
    fun fleetNow(): List<Server> {
        val list = servers()
        // Without debugOnly, or when it yields null, the whole fleet is returned.
        val only = debugOnly?.invoke() ?: return list
        return list.filter { it.id in only }
    }

    fun tunnelIsDown(): Boolean {
        val state = tunnelState
        // Any other state counts as up, including null before any state was seen.
        return state is TunnelState.Disconnected || state is TunnelState.Error
    }
    /**
     * Refreshes the provider lookup when needed, waits for it to settle, and then runs the node sweep
     * only if the provider gate lets it proceed.
     */
    private suspend fun runNodeSweep(
        providerJustAnswered: Boolean,
        force: Boolean,
        reason: String,
        refreshGeneration: Int,
        resume: Set<Long>?,
        isCutShortRetry: Boolean,
        isWithheldRetry: Boolean,
    ) {
        // Skipped when the provider has just answered or a lookup is already running; force refreshes
        // even an answer that is not stale.
        if (!providerJustAnswered && !providerResolving && (force || ProviderGate.isStale(providerAnsweredAt, now()))) {
            refreshProvider()
        }
        if (providerResolving) log("carry: waiting for the provider lookup before measuring")
        // Polls every 100 ms with no time limit, so the sweep waits until the lookup stops resolving.
        while (providerResolving) delay(100.milliseconds)

        when (val verdict = ProviderGate.decide(currentASN, providerResolving, providerAnsweredAt, providerLookupFailedAt, now())) {
            ProviderGate.Verdict.Wait -> {
                // Remember whether the refused sweep had been forced.
                refusedSweepWasForced = force
                nodeCarryHeld =
                    "No answer to /api/whoami from any address, so which network this is stays unknown " +
                        "and the fleet was not measured — nothing to file the result under"
                log("carry: NOT STARTED — the provider lookup never settled")
                return
            }
            is ProviderGate.Verdict.Refuse -> {
                refusedSweepWasForced = force
                // Log the refusal only when its reason changes.
                if (nodeCarryHeld != verdict.reason) log("carry: NOT STARTED — ${verdict.reason}")
                nodeCarryHeld = verdict.reason
                return
            }
            is ProviderGate.Verdict.Proceed -> Unit
        }

        // The network was not known when this sweep was asked for: release the pending refresh and
        // consider the sweep again now that the provider has answered.
        if (reason == "which network this is is not known yet") {
            // Only this generation's pending refresh is released; a newer refresh keeps its task and
            // its preparing flag.
            if (nodeCarryRefreshGeneration == refreshGeneration) {
                nodeCarryRefreshTask = null
                carryPreparing = false
            }
            considerNodeSweep(providerJustAnswered = true)
            return
        }

        // Reached only after a Proceed verdict, and only when the reason is not the unknown-network
        // one.
        guardedSweep {
            sweepNodeCarry(reason, resuming = resume, cutShortRetry = isCutShortRetry, withheldRetry = isWithheldRetry)
        }
    }

    /**
     * Counts the saved servers that have at least one vouched protocol for the
     * current transport choice on the given ASN.
     */
    private fun countVouchedServers(namespaceAsn: Long?): Int {
        // Read once before counting, so every server is judged against one transport choice.
        val transportChoice: TransportChoice = choice()
        // An empty fleet yields zero.
        return servers().count { server ->
            ProvenServers.vouchedProtocols(server, null, transportChoice, namespaceAsn).isNotEmpty()
        }
    }

    /** Reads the debug levers anew; nothing caches them. */
    private fun readTheLevers() {
        val levers = Levers.read()
        leverHolds = levers.holds
        leverNoHour = levers.noHour
    }

    /** Runs [body] with the debug levers freshly read. */
    private fun withTheLevers(body: () -> Unit) {
        readTheLevers()
        body()
    }

    /** The provider is asked only once the tunnel has said its word and is not moving. */
    private fun mayAskTheProvider(): Boolean {
        val state = tunnelState
        return signedIn() && state != null && state !is TunnelState.Connecting
    }

    /** Builds the start-up seed from the memory, the current fleet and the network identity. */
    private fun seed(): Seed = Seed(memory, fleetNow(), network.identity())

    /** Notes every network signature the flow emits, with whether the tunnel is down right then. */
    private suspend fun collectRoads(signatures: Flow<String>) {
        signatures.collect { noteProviderRoad(it, tunnelIsDown()) }
    }

    /**
     * Reads the memory, then notes the road the phone is on, follows the roads and runs the
     * node sweep watch every [tick]. A second call does nothing.
     */
    fun start() {
        if (started || closed) return
        started = true
        scope.launch(main) {
            val seed = withContext(io) { seed() }
            if (closed) return@launch
            fleet = seed.fleet
            nodeCarrySweep = seed.picture
            lastFinishedCarryPicture = seed.picture
            nodeCarrySweepsByASN = seed.memory
            carryMemoryEpoch = seed.epoch
            nodeCarryWidth = seed.width
            leverHolds = seed.levers.holds
            leverNoHour = seed.levers.noHour
            loaded = true
            noteProviderRoad(seed.road, tunnelIsDown())
            roads?.let { flow -> roadWatch = scope.launch(main) { collectRoads(flow) } }
            startNodeSweepWatch()
            considerNodeSweep()
        }
    }

    /** The last provider lookup found nobody and none answered since. */
    val providerLookupFailed: Boolean get() = providerLookupFailedAt != null

    /** A press that needs the provider asks for it now, unless a lookup is already running. */
    fun askTheProviderForAPress() {
        if (!providerResolving) refreshProvider()
    }

    /** The app came to the front or left it; a failed lookup is retried sooner in front. */
    fun noteAppInFront(inFront: Boolean) {
        appInFront = inFront
    }

    /** What the tunnel's saved state file said before the tunnel itself was heard. */
    fun noteTunnelFirstWord(state: TunnelState) {
        tunnelFileWord = state
    }

    /**
     * The tunnel's word: under a live fleet session the extension's sweep is drawn, and when
     * the session ends it is let go; an owed road is asked, else a sweep is considered.
     */
    fun noteTunnelState(state: TunnelState) {
        val wasLive = tunnelState?.let { fleetSessionLive(it) } == true
        tunnelState = state
        if (fleetSessionLive(state)) adoptTheTunnelsSweep() else if (wasLive) forgetTheTunnelsSweep()
        if (!askTheOwedRoad()) considerNodeSweep()
    }

    /** The line to the tunnel was lost: its word is unknown again until it speaks. */
    fun noteTunnelLost() {
        tunnelState = null
        tunnelUnknownSaid = false
        forgetTheTunnelsSweep()
    }

    /** The tunnel wrote the carry memory or its sweep word: what it wrote is taken in. */
    fun noteCarryMoved(moved: FleetSweepHands.Moved) {
        when (moved) {
            FleetSweepHands.Moved.Memory -> scope.launch(main) {
                carryMemoryEpoch = withContext(io) { memory.carryMemoryEpoch }
                adoptTheFiledCarryMemory()
            }
            FleetSweepHands.Moved.Word -> adoptTheTunnelsSweep()
        }
    }

    /** The line that asks the extension to sweep under a fleet session. */
    fun noteTunnelSweepLine(line: (String, (String?) -> Unit) -> Unit) {
        tunnelSweepLine = line
    }

    /** Process-wide flags shared by every model instance. */
    class Launch {
        var swept = false
        var debugHeldSaid = false

        companion object {
            /**
             * Every model built with the default launch shares this one instance, so a flag set by
             * one model is seen by all. Passing a separate Launch keeps its flags apart.
             */
            val process = Launch()
        }
    }

    /** The debug levers, read from the companion's hooks. */
    private class Levers(
        /** True when the debug node set is present and empty. */
        val holds: Boolean,
        /** True when the debug no-hour hook says so. */
        val noHour: Boolean,
    ) {
        companion object {
            /**
             * holds is true only when the hook is set and returns an empty set. A missing hook and
             * a non-empty set both give false, and a missing no-hour hook gives false.
             */
            fun read(): Levers = Levers(
                holds = debugOnly?.invoke()?.isEmpty() == true,
                noHour = debugNoHour?.invoke() == true,
            )
        }
    }

    /** One admitted sweep pass and what it carries along. */
    private class Pass(
        val generation: Int,
        val only: Long?,
        val wholeFleet: Boolean,
        val memoryEpoch: Long,
        val networkType: String,
        val sweepID: String,
        val origin: PhoneOrigin?,
        val toScreen: PictureThrottle<NodeCarrySweep>,
        val asn: Long?,
    ) {
        /**
         * These start at zero and false for every pass, so nothing carries over from an earlier
         * pass.
         */
        var remembered = 0
        var failureSaid = false
    }

    /** What a sweep starts from, read from the carry memory in one go. */
    private class Seed(
        memory: CarryMemoryStore,
        val fleet: List<Server>,
        /** The egress road at seed time. */
        val road: String,
    ) {
        /**
         * Each value is loaded once when the Seed is built. Later writes to the carry memory do
         * not reach this seed.
         */
        val picture: NodeCarrySweep? = memory.loadNodeCarrySweep()
        /**
         * This property has the same name as the store parameter. In the initializers below,
         * memory still means the store, so the epoch and width come from the store and not from
         * the loaded sweeps.
         */
        val memory = memory.loadNodeCarrySweeps()
        val epoch: Long = memory.carryMemoryEpoch
        val width = memory.nodeCarryWidth
        /**
         * The levers are fixed at seed time, so a hook changed during a sweep waits for the next
         * seed.
         */
        val levers = Levers.read()
    }

    /** The stored tunnel sweep word, read from the carry memory in one go. */
    private class TunnelWord(
        memory: CarryMemoryStore,
        val fleet: List<Server>,
    ) {
        /**
         * The word and the epoch are read together at construction, so they describe the same
         * moment.
         */
        val word: TunnelCarrySweep? = memory.tunnelCarrySweep
        val epoch: Long = memory.carryMemoryEpoch
    }
    companion object {
        private const val TAG = "ValsaLiaCarry"

        @Volatile
        var debugNoHour: (() -> Boolean)? = null

        /**
         * This also starts null, with the same cross-thread visibility as debugNoHour.
         */
        @Volatile
        var debugOnly: (() -> Set<Long>)? = null

        /** Floor for retrying a failed provider lookup. */
        private val providerLookupRetryFloor = 300.seconds


        /** True exactly while the tunnel is connected through a fleet node. */
        internal fun fleetSessionLive(state: TunnelState): Boolean =
            state is TunnelState.Connected && state.target is TunnelTarget.Fleet

        /**
         * The fleet node the live tunnel is riding, decided by [NodeCarryActiveNode.decide]
         * from the connected server.
         */
        internal fun activeNode(state: TunnelState, servers: List<Server>): Long? {
            // Any state other than Connected gives null, which reads as no fleet service listening
            // and no connected server.
            val connected = state as? TunnelState.Connected
            // No route address is read here, so the node comes only from the connected
            // server.
            return NodeCarryActiveNode.decide(
                vpnConnected = connected != null,
                storedActiveServerID = connected?.serverID,
                ourAddressOnRoute = null,
                servers = servers,
            )
        }

        /**
         * The stored network fingerprint, decoded to the network type the sweep results
         * carry. Anything unrecognized reads as "other".
         */
        internal fun networkTypeOf(fingerprint: String): String = when (fingerprint) {
            "wifi" -> "wifi"
            "cell" -> "cellular"
            "wired" -> "wired"
            else -> "other"
        }

        /** Whether a door tag stands for the phone's own direct door. */
        private fun phonesDoor(tag: String?): Boolean = tag == null || tag == "direct"

        // An exhaustive when with no else branch, so adding a NodeCarryState that has no word here
        // fails to compile.
        private fun stateWord(state: NodeCarryState): String = when (state) {
            NodeCarryState.Pending -> "pending"
            NodeCarryState.Running -> "running"
            NodeCarryState.Ok -> "ok"
            NodeCarryState.Failed -> "failed"
            NodeCarryState.Ours -> "ours"
            NodeCarryState.Skipped -> "skipped"
            NodeCarryState.NotMeasured -> "notMeasured"
            NodeCarryState.Disabled -> "disabled"
        }

        /** Wires a model to the app's store, network and central access. */
        fun live(context: Context, scope: CoroutineScope, central: CentralAccess): CarrySweepModel {
            // Throws ClassCastException if the application context is not App.
            val app = context.applicationContext as App
            val store: DeviceStore = app.store
            val network = DeviceNetwork(app)
            // This is a global hook, so each call to live replaces the one set before.
            NodeCarryBridge.note = { line -> Journal.say("ValsaLiaCarry", line) }
            val fetch = FrontRangeFetch(network)
            val queue = CarryReports.queue(
                scope,
                central,
                { store.resourceChecks },
                { store.isSignedIn },
                { line: String -> Journal.say("ValsaLiaCarry", line) },
            )
            // bridge, resolveAll, awgHandshake, launch, log and the dispatchers keep their
            // defaults, and tick stays at one minute.
            return CarrySweepModel(
                scope = scope,
                memory = CarryMemoryStore(app),
                signedIn = { store.isSignedIn },
                servers = { store.cachedServers },
                rtt = { PingFile(File(app.filesDir, "pings.json")).read() },
                network = network,
                whoami = { central.call { it.whoamiPlace() } },
                controlPlane = { central.call { it.probeControlPlane(CentralSession.requestTimeout) } },
                central = { CentralEndpoint.of(app).directDoor },
                front = fetch::invoke,
                doorTag = { CentralEndpoint.doorTag(app) ?: "direct" },
                roads = EgressRoads.of(app),
                choice = { Roads.honoured(store.transportChoice) },
                reports = queue,
            )
        }
    }
}
