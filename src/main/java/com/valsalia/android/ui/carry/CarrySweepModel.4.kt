package com.valsalia.android.ui.carry

import com.valsalia.android.central.NetworkReading
import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.engines.CarryReportQueue
import com.valsalia.core.engines.CarrySweepRun
import com.valsalia.core.engines.NodeCarryEngine
import com.valsalia.core.engines.NodeCarryNames
import com.valsalia.core.engines.NodeDialWatch
import com.valsalia.core.logic.NodeCarryEvidence
import com.valsalia.core.logic.NodeCarryOrder
import com.valsalia.core.logic.PictureThrottle
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import java.time.Instant
import java.util.HashSet
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CarrySweepModel(

    /** Per-network carry memory: disk-backed, read at measurement start. */
    internal val memory: CarryMemoryStore,

    /** The fleet to measure, read at sweep start. */
    internal val servers: () -> List<Server>,

    /** The network identity, read per sweep. */
    internal val network: NetworkReading,

    /** The parallel-kernel bridge; its absence is reported in the start line. */
    private val bridge: NodeCarryEngine.LiveBridge,

    /** The central-backed carry candidates, read per measurement. */
    private val central: () -> CentralCandidate,

    /** Ambient per-node pings, seeding the order of a fresh sweep (see [carryOrderRTT]). Read on [io]. */
    private val rtt: () -> Map<Long, Int>,

    /** The carry steps the platform performs per node. */
    private val front: suspend (String, Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult,

    private val resolveAll: suspend (String, List<Server>) -> Map<String, String>,

    private val awgHandshake: suspend (Server, Duration, (Long) -> Unit) -> NodeCarryEngine.AWGSteps,

    /** The carry report sink. Null = nothing is sent. */
    private val reports: CarryReportQueue?,

    private val scope: CoroutineScope,

    private val launch: Launch,

    /** Logging sink for the sweep's start/skip lines. */
    internal val log: (String) -> Unit,

    /** Carry verdict clock. */
    internal val now: () -> Instant,

    /** Monotonic clock handed to the carry engine. */
    private val wallClock: TimeSource,

    private val io: CoroutineDispatcher,

    private val engine: CoroutineDispatcher,

    /** Scope the picture throttle publishes through. */
    internal val writes: CoroutineScope,
) {

    companion object {
        /** Debug lever naming the nodes to measure; null when unset. */
        @Volatile
        private var debugOnly: (() -> Set<Long>)? = null
    }

    private var tunnelState: TunnelState? = null

    private var carryMemoryEpoch: Long = 0L
    private var carryMemoryFailSaid = false
    private var carryNoProviderSaid = false
    private var carryPassTable: NodeCarrySweep? = null
    private var carryResuming: Set<Long>? = null
    private var carryRunIsSingleNode = false
    private var carryRunTable: NodeCarrySweep? = null
    private var carryUnitsRemembered = 0
    private var nodeCarryGeneration = 0
    internal var nodeCarryRefreshTask: Job? = null
    private var nodeCarryTask: Job? = null
    private var sweptForACutShortSweep = false
    private var sweptForAWithheldSweep = false

    /** The in-tunnel dial watch handed to each measuring run. */
    private val dialWatch = NodeDialWatch()

    /** The ambient ping map the current sweep was ordered by, read once at a fresh sweep's start. */
    private var carryOrderRTT: Map<Long, Int>? = null

    /** The current sweep's fleet snapshot. */
    private var fleet: List<Server>? = null

    /** The carry rows already announced in the current sweep. */
    private var carryRowsAnnounced: HashSet<Long> = HashSet()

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
            considerNodeSweep(cutShortRetry = true)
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
        sweepingNodeCarry = true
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
        val onPicture = { picture: NodeCarrySweep, rows: List<*> ->
            onCarryPicture(pass, picture, rows)
        }

        log("carry: measuring — $reason")
        // A local copy is captured so the coroutine uses the same watch the run was handed.
        val dialWatch = this.dialWatch
        val handler = CoroutineExceptionHandler { _, cause ->
            sweepCrashed(pass, cause)
        }
        // Started lazily so the job is stored in nodeCarryTask before its body runs. A later
        // sweep's cancel then always reaches it. Crashes go to sweepCrashed through the handler.
        val job = scope.launch(this.engine + handler, CoroutineStart.LAZY) {
            val finished = carrySession.run(nodes, active, dialWatch, reason, only, onPicture)
            finishNodeSweep(pass, finished, previousSweep, reason, only)
        }
        nodeCarryTask = job
        job.start()
        // The caller stays suspended until the run finishes or is cancelled.
        job.join()
    }
}
