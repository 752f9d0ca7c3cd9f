package com.valsalia.android.ui.carry

import android.content.Context
import com.valsalia.android.App
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.central.DeviceNetwork
import com.valsalia.android.central.NetworkReading
import com.valsalia.android.journal.Journal
import com.valsalia.android.servers.PingFile
import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.tunnel.Roads
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.egress.EgressRoads
import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.engines.CarryReportQueue
import com.valsalia.core.engines.NodeCarryBridge
import com.valsalia.core.engines.NodeCarryEngine
import com.valsalia.core.logic.NodeCarryActiveNode
import com.valsalia.core.logic.PictureThrottle
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.PhoneOrigin
import com.valsalia.core.models.Server
import com.valsalia.core.models.TunnelCarrySweep
import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Inputs given as functions are read on each call, so store changes show without rebuilding the
 * model. Every parameter from bridge on has a default and may be left out.
 */
internal class CarrySweepModel(
    private val scope: CoroutineScope,
    private val memory: CarryMemoryStore,
    /** Whether the user is signed in, read on each call. */
    private val signedIn: () -> Boolean,
    private val servers: () -> List<Server>,
    private val rtt: () -> Map<Long, Double>,
    private val network: NetworkReading,
    private val whoami: suspend () -> SweepBodyFetch,
    private val controlPlane: suspend () -> SweepBodyFetch?,
    private val central: () -> CentralCandidate,
    private val front: suspend (String, String, Long, Long) -> FrontFetch,
    /** The door the next connect would use, read on each call. */
    private val doorTag: () -> String,
    /** The egress roads. */
    private val roads: Flow<Roads>,
    /** The road the user chose, read on each call. */
    private val choice: () -> TransportChoice,
    /** Live client connect path, or null. */
    private val bridge: NodeCarryEngine.LiveBridge? = null,
    /** Resolves many servers at once, or null. */
    private val resolveAll: (suspend (List<Long>, String) -> SweepBodyFetch?)? = null,
    /** Asks for one fleet server's AmneziaWG handshake, or null. */
    private val awgHandshake: (suspend (Long, String, String) -> SweepBodyFetch?)? = null,
    /** Durable carry receipts, or null. */
    private val reports: CarryReportQueue? = null,
    /** The once-per-process latch, or null. */
    private val launch: Launch? = null,
    /** Diagnostics, or null. */
    private val log: ((String) -> Unit)? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val wallClock: TimeSource? = null,
    private val main: CoroutineDispatcher? = null,
    private val io: CoroutineDispatcher? = null,
    private val engine: CoroutineDispatcher? = null,
    private val tick: Duration = 1.minutes,
) {
    // Starts empty until the model fills it.
    private var fleet: List<Server> = emptyList()

    // The debug hooks are @Volatile, so a hook set on another thread is seen on the next read.
    // Each one is invoked again on every Levers.read.
    companion object {
        /** The least wait before the route-provider lookup is retried. */
        val providerLookupRetryFloor: Duration = 5.seconds

        /** Debug hook: the node set a sweep is held to, or null. */
        @Volatile
        var debugOnly: (() -> Set<Long>)? = null

        /** Debug hook: whether the sweep skips its hour, or null. */
        @Volatile
        var debugNoHour: (() -> Boolean)? = null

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
            // bridge, resolveAll, awgHandshake, launch, log and the dispatchers stay null here,
            // and tick stays at one minute.
            return CarrySweepModel(
                scope = scope,
                memory = CarryMemoryStore(app),
                signedIn = { store.isSignedIn },
                servers = { store.cachedServers },
                rtt = { PingFile(File(app.filesDir, "pings.json")).read() },
                network = network,
                whoami = { central.whoami() },
                controlPlane = { central.controlPlane() },
                central = { CentralEndpoint.of(app).directDoor },
                front = { host, path, from, to -> fetch.fetch(host, path, from, to) },
                doorTag = { CentralEndpoint.doorTag(app) },
                roads = EgressRoads.of(app),
                choice = { Roads.honoured(store.transportChoice) },
                reports = queue,
            )
        }
    }

    /** The once-per-process latch, shared through [process]. */
    class Launch {
        /** Whether this process has already swept. */
        var swept = false

        /** Whether this process has already said the debug hold. */
        var debugHeldSaid = false

        /**
         * Created once when Launch is first used. Its flags start false, and nothing here sets
         * them back.
         */
        companion object {
            /** The one latch for this process. */
            val process: Launch = Launch()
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
    private inner class Pass(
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
}
