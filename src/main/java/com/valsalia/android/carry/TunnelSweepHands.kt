package com.valsalia.android.carry

import android.content.Context
import com.valsalia.android.App
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.android.tunnel.DiskFleetSweepStore
import com.valsalia.android.tunnel.FleetSweepHands
import com.valsalia.android.tunnel.FleetSweepStore
import com.valsalia.android.tunnel.TunnelRoadReading
import com.valsalia.android.tunnel.TunnelSweepSeam
import com.valsalia.android.ui.carry.CarrySweepModel
import com.valsalia.android.ui.carry.FrontRangeFetch
import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.client.CentralClient
import com.valsalia.core.engines.CarryReportQueue
import com.valsalia.core.engines.CarrySweepRun
import com.valsalia.core.engines.NodeCarryBridge
import com.valsalia.core.engines.NodeCarryEngine
import com.valsalia.core.engines.NodeCarryNames
import com.valsalia.core.engines.NodeCarryReporter
import com.valsalia.core.engines.NodeDialWatch
import com.valsalia.core.logic.CarrySweepMemoryGuard
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server
import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The sweep's hands in the :tunnel process, wired from this process's own
 * graph: the Central endpoint, the device store's resource checks and token,
 * the road, the probes installer, and this process's bridge. It owns the
 * `valsalia.tunnel.carry-writes` line and hands [hands] to the sweeping
 * service.
 */
class TunnelSweepHands(
    /** the extension's own tape */
    private val say: (String) -> Unit,
    told: (FleetSweepHands.Moved) -> Unit,
    private val memory: CarryMemoryStore,
    private val servers: () -> List<Server>,
    private val signedIn: () -> Boolean,
    private val sharing: () -> Boolean,
    private val verified: () -> Boolean = { true },
    /** this process's own road */
    private val road: TunnelRoadReading,
    /** the Central candidate */
    private val central: () -> CentralCandidate,
    /** posts a report through a Central client */
    private val post: suspend (suspend (CentralClient) -> CentralClient.ReportOutcome) -> CentralClient.ReportOutcome,
    private val installBridge: (suspend () -> Int?) -> Boolean = { TunnelGoProbes.install(it) },
    private val bridge: NodeCarryEngine.LiveBridge = NodeCarryBridge,
    private val resolveAll: suspend (String, List<Server>) -> Map<String, String> = NodeCarryBridge::resolveAll,
    private val awgHandshake: suspend (Server, Duration, (Long) -> Unit) -> NodeCarryEngine.AWGSteps =
        NodeCarryBridge::awgHandshake,
    front: (suspend (String, Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult)? = null,
    footprint: () -> Int = { TunnelFootprint.currentMB() },
    sampleFootprint: () -> Int = { TunnelFootprint.sample() },
    /** the debug-only lever, read per pass */
    private val only: () -> Set<Long>? = { TunnelSweepLevers.onlyNow() },
    private val noHour: () -> Boolean = { TunnelSweepLevers.noHourNow() },
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    clock: () -> Instant = { Instant.now() },
    writesIdle: Duration = 30.seconds,
) {
    // without a given step, one fetch over this process's road serves every call
    private val front: suspend (String, Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult =
        front ?: run {
            val fetch = FrontRangeFetch(road)
            // The lambda captures one fetch, so every call shares the same FrontRangeFetch over
            // this process's road.
            val made: suspend (String, Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult =
                { host, server, extraDelay, report -> fetch.invoke(host, server, extraDelay, report) }
            made
        }

    private val now: () -> Instant = clock

    // Because this is a SupervisorJob, one failing task is taped by the handler and does not
    // cancel its siblings.
    private val supervisor = SupervisorJob()

    private val scope = CoroutineScope(
        supervisor + dispatcher + CoroutineExceptionHandler { _, e ->
            tape("carry: a task in the extension failed (${e::class.simpleName})")
        },
    )

    /** the writes line */
    private val line = WritesLine(writesIdle, WRITES)

    // the pass bookkeeping: settlement joins the passes, never the scope's tree
    private val lock = Any()
    private val passes = LinkedHashSet<Job>()

    /** the report: the payload's bytes and its measured count. */
    private val send: suspend (CarryReportQueue.Batch) -> CarryReportQueue.Sent = { batch ->
        val payload = NodeCarryReporter().payload(batch.units, batch.sweepID, batch.networkType, batch.origin)
        val count = (payload["results"] as? JsonArray)?.takeIf { arr -> arr.all { it is JsonObject } }
            ?.size?.toLong() ?: 0L
        if (!signedIn()) {
            // A device with no token is refused locally with 401, and nothing reaches Central.
            CarryReportQueue.Sent(
                CentralClient.ReportOutcome.Refused(401, "no device token"), count,
            )
        } else {
            val outcome = post { client -> client.reportNodeProbes(payload) }
            CarryReportQueue.Sent(outcome, count)
        }
    }

    // The listed and mayShare checks are lambdas, so the store re-reads the lever and settings on
    // each call rather than once at construction.
    val store: FleetSweepStore = DiskFleetSweepStore(
        memory = memory,
        servers = { listed() },
        sharing = { mayShare() },
    )

    val hands: FleetSweepHands = FleetSweepHands(
        clock = now,
        sleep = { sleep(it) },
        spawn = { name, body -> spawn(name, body) },
        told = told,
        writes = { write(it) },
        footprint = footprint,
        sampleFootprint = sampleFootprint,
        ceilings = CarrySweepMemoryGuard.android,
        installProbes = { installProbes() },
        prepareNames = { prepareNames(it) },
        makeRun = { prepared, asn -> makeRun(prepared, asn) },
        send = send,
        signedIn = signedIn,
    )

    /** the dispatcher's own tape — a hiccup is swallowed, never thrown */
    private fun tape(text: String) {
        // Only Exception is swallowed. An Error from the tape still propagates.
        try {
            say(text)
        } catch (_: Exception) {
            // the tape is best-effort
        }
    }

    /** enqueue onto this dispatcher's writes line — a throwing write is
     *  told and survived, never the death of the sweep. */
    private fun write(work: () -> Unit) {
        line.execute {
            // An Error thrown here passes through to the drainer, which hands the line to a
            // successor before rethrowing it.
            try {
                work()
            } catch (t: Exception) {
                tape("carry: a write in the extension failed (${t::class.simpleName}) — the next one goes on")
            }
        }
    }

    private fun spawn(name: String, body: suspend () -> Unit): FleetSweepHands.Spawned {
        val job = scope.launch(CoroutineName(name)) { body() }
        // Jobs whose labels are not awaited are still launched, but settlement ignores them.
        if (awaits(name)) {
            // Register first, then attach the handler. A job that has already finished runs its
            // completion handler at once, so it is still removed and never stays in the set.
            synchronized(lock) { passes.add(job) }
            job.invokeOnCompletion { synchronized(lock) { passes.remove(job) } }
        }
        return FleetSweepHands.Spawned(job)
    }

    /**
     * Sleeps for [d]; a coroutine named as the hour then keeps sleeping in
     * steps of [d] while the no-hour lever is set.
     */
    private suspend fun sleep(d: Duration) {
        delay(d)
        // A coroutine with no name, or any name other than the hour's, returns after the first
        // delay.
        if (!isTheHour(coroutineContext[CoroutineName]?.name)) return
        var tapped = false
        // The lever is read again after every step, so clearing it lets the hour resume within one
        // step of d. The note is taped once per call.
        while (noHour()) {
            if (!tapped) {
                tape("carry: the hour is not watched in the extension — a debug build's lever")
                tapped = true
            }
            delay(d)
        }
    }

    /**
     * The go probes, installed with a reader of the road's interface index;
     * the bridge's notes are routed to the tape.
     */
    private fun installProbes() {
        // The reader is passed in rather than called here, so the index is read whenever the
        // probes ask for it.
        val installed = installBridge { road.interfaceIndex() }
        // Notes are routed to the tape even when installation fails.
        NodeCarryBridge.note = { tape("bridge: $it") }
        if (!installed) {
            tape("carry probes: not installed in the extension — this process is not :tunnel; the bridge is absent")
        }
    }

    /** NodeCarryNames.prepare with this process's bridge and resolver. */
    private suspend fun prepareNames(servers: List<Server>): NodeCarryNames.Prepared? =
        NodeCarryNames.prepare(
            servers = servers,
            bridgeAvailable = bridge.isAvailable(),
            resolveAll = resolveAll,
            note = { tape(it) },
        )

    /** mints the live engine: this process's bridge, its road, its door. */
    internal fun engine(prepared: NodeCarryNames.Prepared, asn: Long): NodeCarryEngine =
        NodeCarryEngine.live(
            bridge = bridge,
            front = front,
            awgHandshake = awgHandshake,
            central = central(),
            carryTargetIP = prepared.carryTargetIP,
            names = prepared.names,
            width = 1,
            heavyWidth = 1,
            asn = asn,
            network = { road.identity() },
            now = now,
        )

    private fun makeRun(prepared: NodeCarryNames.Prepared, asn: Long): FleetSweepHands.Run =
        CarrySweepRun(engine(prepared, asn)).let { run ->
            FleetSweepHands.Run(run.sweepID) { list, active, reason, hold -> run.run(list, active, NodeDialWatch(), reason, onPicture = hold) }
        }

    private fun listed(): List<Server> {
        val all = servers()
        // A null lever keeps the whole list. An empty set picks no nodes at all.
        val keep = only() ?: return all
        val picked = all.filter { it.id in keep }
        // the lever is named, every pass it bites
        tape("carry: only the named ids in the extension — ${picked.size} of the list's ${all.size} nodes, a debug build's lever")
        return picked
    }

    // Sharing needs both the setting and verification. Verification defaults to true when not
    // given.
    private fun mayShare(): Boolean = sharing() && verified()

    /**
     * Whether every awaited pass has ended and the writes line has drained
     * within [limit]; a non-positive limit reads the current state only.
     */
    suspend fun settled(limit: Duration): Boolean {
        if (!limit.isPositive()) {
            return synchronized(lock) { passes.isEmpty() } && line.isDry
        }
        // On timeout withTimeoutOrNull yields null, which reads as not settled.
        return withTimeoutOrNull(limit) {
            while (true) {
                // Take a fresh snapshot each round, because a pass being joined may spawn more
                // awaited passes. Stop only when a snapshot comes back empty.
                val live = synchronized(lock) { passes.toList() }
                if (live.isEmpty()) break
                for (pass in live) pass.join()
            }
            // the writes line may still carry the passes' own writes — drained, not raced
            val done = CompletableDeferred<Unit>()
            // The line is first in, first out, so this marker runs only after every write that was
            // queued before it, including writes made by the passes that just ended.
            line.execute { done.complete(Unit) }
            done.await()
            true
        } ?: false
    }

    /** cancels whatever still runs */
    fun close() {
        // Cancelling the supervisor ends every task launched in the scope. A spawn made after this
        // gets a job that is already cancelled.
        supervisor.cancel()
    }

    fun made(): TunnelSweepSeam.Made =
        TunnelSweepSeam.Made(
            store = store,
            hands = hands,
            networkType = { CarrySweepModel.networkTypeOf(road.fingerprint()) },
            settled = { settled(it) },
            close = { close() },
        )

    companion object {
        /** the writes line's thread name */
        const val WRITES = "valsalia.tunnel.carry-writes"

        /** the labels settlement waits for: every pass and watch */
        internal fun awaits(label: String): Boolean = FleetSweepHands.Labels.isPassOrWatch(label)

        /** the hour's coroutine name */
        internal fun isTheHour(label: String?): Boolean = label == "sweeper hour"

        /**
         * The whole dispatcher, wired from this process's graph — the one
         * door the service calls.
         */
        fun make(
            context: Context,
            say: (String) -> Unit,
            told: (FleetSweepHands.Moved) -> Unit,
        ): TunnelSweepSeam.Made {
            val app = context.applicationContext
            // The application must be App. Any other application class fails this cast with a
            // ClassCastException.
            val store = (app as App).store
            return TunnelSweepHands(
                say = say,
                told = told,
                memory = CarryMemoryStore(app),
                servers = { store.cachedServers },
                signedIn = { store.isSignedIn },
                sharing = { store.resourceChecks },
                road = TunnelRoadReading.of(app),
                central = { CentralEndpoint.of(app).directDoor },
                post = { report -> CentralEndpoint.of(app).withClient(report) },
            ).made()
        }
    }

    /**
     * A serial line of work served by one daemon drainer at a time. The
     * drainer picks the next work under the lock and retires after [idle]
     * without work; an enqueue either starts a drainer or lands in a live
     * one's view, and an idle line costs no thread.
     */
    class WritesLine(
        /** how long a drainer waits for more work before it retires */
        private val idle: Duration,
        private val name: String,
    ) {
        private val lock = ReentrantLock()
        private val more = lock.newCondition()
        private val queue = ArrayDeque<() -> Unit>()
        private var running = false // a drainer holds the right to serve the queue
        private var working = false // a work item is executing right now
        /**
         * This is false while an item is still executing, even when the queue is already empty.
         */
        val isDry: Boolean get() = lock.withLock { queue.isEmpty() && !working }

        fun execute(work: () -> Unit) {
            val start = lock.withLock {
                queue.addLast(work)
                if (running) {
                    // The signal wakes a drainer parked in awaitNanos. A drainer that is busy
                    // finds the item on its next turn.
                    more.signal()
                    false
                } else {
                    running = true
                    true
                }
            }
            if (!start) return
            Thread({ drain() }, name).apply { isDaemon = true }.start()
        }

        /**
         * Each turn clears working before taking the next item, so isDry turns true only once the
         * item that just ran has returned and nothing is queued.
         */
        private fun drain() {
            while (true) {
                var next: (() -> Unit)?
                lock.withLock {
                    working = false
                    next = queue.removeFirstOrNull()
                    if (next == null) {
                        // The floor of one nanosecond means a zero or negative idle still checks
                        // the queue once more before the drainer retires.
                        var remaining = idle.inWholeNanoseconds.coerceAtLeast(1L)
                        while (next == null && remaining > 0L) {
                            remaining = try {
                                more.awaitNanos(remaining)
                            } catch (_: InterruptedException) {
                                0L // an interrupt ends the wait as if idle
                            }
                            next = queue.removeFirstOrNull()
                        }
                        // Running is cleared under the same lock that execute takes, so an enqueue
                        // either sees running and is picked up here, or sees it cleared and starts
                        // a new drainer. No item is left without a drainer.
                        if (next == null) running = false
                    }
                    if (next != null) working = true
                }
                val work = next ?: return
                try {
                    work()
                } catch (t: Throwable) {
                    // a line that dies mid-drain must still be alive:
                    // successor, then the original death
                    Thread({ drain() }, name).apply { isDaemon = true }.start()
                    throw t
                }
            }
        }
    }
}
