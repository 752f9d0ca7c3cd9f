package com.valsalia.android.ui.carry

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.NetworkReading
import com.valsalia.android.journal.Journal
import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.engines.CarryReportQueue
import com.valsalia.core.engines.NodeCarryBridge
import com.valsalia.core.engines.NodeCarryEngine
import com.valsalia.core.engines.NodeDialWatch
import com.valsalia.core.logic.FleetSilence
import com.valsalia.core.logic.NodeCarryMemory
import com.valsalia.core.logic.NodeSweepPolicy
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.Server
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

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
    private val front: suspend (screen: String, central: Server?, through: Boolean,
                                report: (Long) -> Unit) -> NodeCarryStepResult,
    private val doorTag: () -> String = { "" },
    private val roads: Flow<String?>? = null,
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

    var carryWork by mutableStateOf<NodeCarryWork?>(null)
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

    private var tunnelSweepLine: ((String, (String) -> Unit) -> Unit)? = null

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
    }
}
