package com.valsalia.core.engines

import com.valsalia.core.ChildTask
import com.valsalia.core.TaskGroup
import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.client.absoluteString
import com.valsalia.core.logic.NodeCarryCard
import com.valsalia.core.logic.NodeChannel
import com.valsalia.core.logic.ProvenServers
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import com.valsalia.core.sleepUnlessCancelled
import com.valsalia.core.taskIsCancelled
import com.valsalia.core.withTaskGroup
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlin.math.ceil
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlin.time.toJavaDuration
import kotlin.time.toKotlinDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * The node carry. The engine reaches every node's carry surfaces — the control-plane front, the vless/reality door and
 * its carry, the AmneziaWG session (handshake, then a TCP carry) and the xhttp, ws and apigw doors with their carries —
 * and, on a conditional pass, explains a failure: a failed reality handshake earns a camouflage probe, and a short
 * AmneziaWG carry earns a PMTU test and a clamped carry. Every result is a [NodeCarryStepResult]; a read that stays
 * silent too long is cut and reported as such.
 */
class NodeCarryEngine private constructor(
    /** The control-plane front carry for a node. */
    private val frontFn: suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult,
    /** The node probe: a real AmneziaWG handshake, then a TCP carry. */
    private val awgFn: suspend (Server, Boolean, (Long) -> Unit) -> AWGSteps,
    /** The reality door+auth acceptance probe. Null when the host has no such ability. */
    private val authFn: (suspend (Server) -> NodeCarryStepResult)? = null,
    /** The reality carry behind the door. Null when the host has no ability. */
    private val vlessFn: (suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult)? = null,
    /** The vless API call. Null when the host has no ability. */
    private val vlessAPIFn: (suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult)? = null,
    /** The reality-xhttp door+auth acceptance probe. Null where the host has no ability. */
    private val xhttpAuthFn: (suspend (Server) -> NodeCarryStepResult)? = null,
    /** The reality-xhttp carry. Null where the host has no ability. */
    private val xhttpCarryFn: (suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult)? = null,
    /** The reality-ws door+auth acceptance probe. Null where the host lacks it. */
    private val wsAuthFn: (suspend (Server) -> NodeCarryStepResult)? = null,
    /** The reality-ws carry. Null where the host has no ability. */
    private val wsCarryFn: (suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult)? = null,
    /** The reality-apigw door+auth acceptance probe. Null where the host lacks it. */
    private val apigwAuthFn: (suspend (Server) -> NodeCarryStepResult)? = null,
    /** The reality-apigw carry. Null where the host has no ability. */
    private val apigwCarryFn: (suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult)? = null,
    /** The step the AWG carry is recorded under. */
    private val awgCarryStep: NodeCarryStep,
    /** The explainers — see [Conditionals]. Null when the host has no probe bridge: conditionals are not attempted. */
    private val conditionals: Conditionals? = null,
    /** Why the bridge is absent — printed on every cell that could not be measured without it. */
    private val bridgeAbsent: String = "this build has no probe bridge",
    /** Replaces the derived sweep budget when set. */
    private val budgetOverride: Duration? = null,
    width: Int = maxWidth,
    private val heavyWidth: Int? = null,
    private val now: () -> Instant = { Instant.now() },
    /** ASN recorded with the sweep. */
    private val asn: Long? = null,
    /** How long a read may stay silent before its first byte. */
    private val firstByteGate: Duration = NodeCarryDeadlines.firstByte,
    /** How long a read may stay silent after its first byte. */
    private val idleGate: Duration = NodeCarryDeadlines.idleAfterFirstByte,
    private val packetSearch: Boolean = false,
    /** Network description recorded with the sweep. */
    private val network: () -> String,
    private val wallClock: TimeSource = TimeSource.Monotonic
) {
    /** The AWG session's two answers. */
    data class AWGSteps(val handshake: NodeCarryStepResult, val carry: NodeCarryStepResult)

    /** The explainers, wired to the real bridges by [live]. `clampedCarry` receives the payload ceiling explicitly. */
    class Conditionals(
        val camouflage: suspend (Server) -> NodeCarryStepResult,
        val pmtu: suspend (Server) -> NodeCarryStepResult,
        val clampedCarry: suspend (Server, Long) -> NodeCarryStepResult
    )

    /** Streams the matrix as it fills. */
    @Volatile var onProgress: ((NodeCarrySweep) -> Unit)? = null

    /** Lanes, clamped to 1..[maxWidth]. */
    private val width: Int = maxOf(1, minOf(width, maxWidth))

    /** Bounds how many heavy rungs run at once across the sweep; null when unbounded. */
    private val heavy: HeavyQueue? = heavyWidth?.let { HeavyQueue(maxOf(1, it)) }

    /**
     * Tracks the first and latest byte growth of a read.
     *
     * `bytes: 0` does not mean a small corner; it means nothing arrived before the read had to close. The first non-zero
     * byte carries the proof of a real data path.
     */
    class FirstByte(
        private val clock: () -> Instant,
        private val wallClock: TimeSource = TimeSource.Monotonic
    ) {
        val began: Instant = clock()
        private val lock = Any()
        private var ms: Long? = null
        private var lastMs: Long? = null
        private var lastSeen = 0L
        private var lastGrewAt: TimeMark? = null

        /** Accept a cumulative byte count from a rung and latch the first non-zero byte. */
        fun saw(received: Long) {
            // Zero or negative counts are ignored, so they never latch a first byte or start the
            // idle clock.
            if (received <= 0) return
            synchronized(lock) {
                // Counts are cumulative. A repeated or smaller total is not growth and does not
                // reset the idle mark, so a rung that keeps re-reporting the same total can still
                // be cut as stalled.
                if (received <= lastSeen) return
                val at = millis(began, clock())
                // The first-byte time is latched once. lastMs and lastGrewAt move on every growth.
                if (ms == null) ms = at
                lastMs = at
                lastSeen = received
                // Idle time is measured on wallClock, not on clock. [silence] compares that figure
                // against idleGate.
                lastGrewAt = wallClock.markNow()
            }
        }

        /** Milliseconds from the start to the first non-zero byte. */
        val value: Long?
            get() = synchronized(lock) { ms }

        /** The largest cumulative byte count seen. */
        val bytes: Long
            get() = synchronized(lock) { lastSeen }

        /** How long ago the byte count last grew; `null` before the first byte. */
        val idleFor: Duration?
            get() = synchronized(lock) { lastGrewAt?.elapsedNow() }

        /** Milliseconds from the start to the latest growth. */
        val lastValue: Long?
            get() = synchronized(lock) { lastMs }

        /** Elapsed time from the start to now. */
        val elapsedMs: Long
            get() = millis(began, clock())
    }

    // The sweep's shared matrix. Every read and write holds lock. publish is always called after
    // the lock is released, so the progress callback never runs while holding it.
    private class Book(
        private val servers: List<Server>, private val activeServerID: Long?,
        private val startedAt: Instant,
        private val network: String?, private val asn: Long?,
        private val reason: String?, private val width: Int,
        private val heavyWidth: Int?,
        private val now: () -> Instant, private val publish: (NodeCarrySweep) -> Unit
    ) {
        private val lock = Any()
        private val steps = HashMap<Long, LinkedHashMap<NodeCarryStep, NodeCarryStepResult>>()
        private val elapsed = HashMap<Long, Long>()
        private var publishedAt: Instant? = null

        fun get(id: Long, step: NodeCarryStep): NodeCarryStepResult? =
            synchronized(lock) { steps[id]?.get(step) }

        fun set(id: Long, step: NodeCarryStep, result: NodeCarryStepResult, publish: Boolean = true) {
            synchronized(lock) { steps.getOrPut(id) { LinkedHashMap() }[step] = result }
            if (publish) publishNow()
        }

        /** Records progress unless the step is already settled; publishes at most once per [progressEvery]. */
        fun setIfUnsettled(id: Long, step: NodeCarryStep, result: NodeCarryStepResult) {
            val shouldPublish = synchronized(lock) {
                // A settled cell is never overwritten by a late progress tick, so a probe's final
                // result wins over running updates that arrive after it.
                if (steps[id]?.get(step)?.isSettled == true) return
                steps.getOrPut(id) { LinkedHashMap() }[step] = result
                val instant = now()
                val last = publishedAt
                // The first progress call always publishes. Later ones publish only 250 ms or more
                // after the last throttled publish: ticks at 0, 100 and 260 ms publish at 0 and
                // 260. set() and publishNow() do not move publishedAt.
                val publish = last
                    ?.let { java.time.Duration.between(it, instant).toKotlinDuration() >= progressEvery }
                    ?: true
                if (publish) publishedAt = instant
                publish
            }
            if (shouldPublish) publishNow()
        }

        fun settleLeftovers(result: NodeCarryStepResult) = synchronized(lock) {
            for (byStep in steps.values) {
                for ((step, current) in byStep) {
                    if (!current.isSettled) byStep[step] = result
                }
            }
        }

        fun took(id: Long, ms: Long) {
            synchronized(lock) { elapsed[id] = ms }
        }

        fun publishNow() = publish(snapshot())

        /**
         * Rows follow the servers order. toMap copies each row's cells, so writes made after
         * publishing do not change a published row.
         */
        fun snapshot(): NodeCarrySweep = synchronized(lock) {
            val rows = servers.map { server ->
                NodeCarryRow(
                    server.id, server.name,
                    activeServerID != null && server.id == activeServerID,
                    steps[server.id]?.toMap() ?: emptyMap(),
                    elapsed[server.id]
                )
            }
            NodeCarrySweep(
                startedAt,
                rows,
                network,
                asn,
                reason,
                width.toLong(),
                heavyWidth?.toLong()
            )
        }
    }

    /**
     * Every node's probe pass, under a shared wall-clock deadline. The matrix opens with every reachable cell already
     * pending, so nodes and steps that have not started are never omitted from view.
     */
    suspend fun sweep(servers: List<Server>, activeServerID: Long?, dialling: NodeDialWatch,
                      reason: String? = null): NodeCarrySweep {
        val started = now()
        // Example: 10 servers at width 4 give ceil(10/4) = 3 waves, so the wall is three worst
        // nodes. The override replaces this whole sum, not a single node's share.
        val wall = budgetOverride ?: budget(servers.size, width, heavyWidth)
        val deadline = started.plus(wall.toJavaDuration())
        val book = Book(servers, activeServerID, started, network(), asn, reason, width, heavyWidth, now) { sweep -> onProgress?.invoke(sweep) }
        for (server in servers) {
            val isActive = activeServerID
            // The active node gets no cells at all, so it never counts as reachable and shows only
            // as an empty row in the matrix.
            if (isActive != null && server.id == isActive) continue
            // A frontPort of 0 or below disables the front cell instead of leaving it pending.
            if (server.frontPort > 0) book.set(server.id, NodeCarryStep.FrontCarry, NodeCarryStepResult.pending, false)
            else book.set(server.id, NodeCarryStep.FrontCarry,
                NodeCarryStepResult.disabled("this node carries no control-plane traffic"), false)
            val unmeasured = NodeCarryStepResult.notMeasured("bridge", bridgeAbsent)
            book.set(server.id, NodeCarryStep.RealityAuth, if (authFn != null) NodeCarryStepResult.pending else unmeasured, false)
            book.set(server.id, NodeCarryStep.VlessCarry, if (vlessFn != null) NodeCarryStepResult.pending else unmeasured, false)
            book.set(server.id, NodeCarryStep.VlessAPI, if (vlessAPIFn != null) NodeCarryStepResult.pending else unmeasured, false)
            book.set(server.id, NodeCarryStep.AwgHandshake, NodeCarryStepResult.pending, false)
            book.set(server.id, awgCarryStep, NodeCarryStepResult.pending, false)
            val xhttp = roadStart(NodeChannel.Xhttp, server, xhttpAuthFn != null && xhttpCarryFn != null, unmeasured)
            book.set(server.id, NodeCarryStep.XhttpAuth, xhttp, false)
            book.set(server.id, NodeCarryStep.XhttpCarry, xhttp, false)
            val ws = roadStart(NodeChannel.Ws, server, wsAuthFn != null && wsCarryFn != null, unmeasured)
            book.set(server.id, NodeCarryStep.WsAuth, ws, false)
            book.set(server.id, NodeCarryStep.WsCarry, ws, false)
            val apigw = roadStart(NodeChannel.Apigw, server, apigwAuthFn != null && apigwCarryFn != null, unmeasured)
            book.set(server.id, NodeCarryStep.ApigwAuth, apigw, false)
            book.set(server.id, NodeCarryStep.ApigwCarry, apigw, false)
        }
        // Prefill writes pass publish = false so the matrix is published once, whole, instead of
        // once per cell.
        book.publishNow()
        // A node is launched only if at least one of its cells is Pending. Nodes whose every cell
        // is disabled or notMeasured never take a lane.
        val reachableNodes = servers.filter { server ->
            everyStep(awgCarryStep).any { step -> book.get(server.id, step)?.state == NodeCarryState.Pending }
        }
        run(reachableNodes, width, deadline, book, everyStep(awgCarryStep)) { server ->
            val nodeStart = now()
            try {
                node(server, book, dialling)
                // Runs only after every probe in [node] has returned, because the explainers read
                // the cells those probes settled.
                explain(server, book, deadline)
            } finally {
                // Kept in finally so elapsed time is recorded even when the node is cancelled at
                // the deadline.
                book.took(server.id, millis(nodeStart, now()))
            }
        }
        val cancelled = taskIsCancelled()
        val skippedReason = if (cancelled) "the sweep was cancelled" else "ran out of budget"
        // Catches cells left pending or running by nodes that were cut mid-probe, and conditional
        // cells, which [run] never marks. No publish here: the caller returns the snapshot.
        book.settleLeftovers(NodeCarryStepResult.skipped(skippedReason))
        return book.snapshot()
    }

    /** One node's probes, side by side: the front carry, the AWG session, the vless rungs, and each pending door with its carry. */
    private suspend fun node(s: Server, book: Book, dialling: NodeDialWatch) {
        withTaskGroup { group: TaskGroup<Unit> ->
            fun pending(step: NodeCarryStep) = book.get(s.id, step)?.state == NodeCarryState.Pending
            // wantVolume = true asks the front for 32 KiB, not 4 KiB.
            if (pending(NodeCarryStep.FrontCarry)) group.addTask { front(s, book, wantVolume = true) }
            // AmneziaWG handshake and carry share one task, which runs if either AWG step is still pending.
            if (pending(NodeCarryStep.AwgHandshake) || pending(awgCarryStep)) group.addTask {
                // A node that is being dialled right now is left alone: both AWG steps get the same
                // answer, so neither one stays pending.
                if (dialling.mustLeaveAlone(s.id)) {
                    val left = NodeCarryStepResult.notMeasured("dialling", "left alone: this node is being dialled right now")
                    book.set(s.id, NodeCarryStep.AwgHandshake, left, false)
                    book.set(s.id, awgCarryStep, left)
                } else heavily { session(s, book) }
            }
            val auth = authFn
            // The reality door is asked on its own; the vless carry is a rung of its own beside it.
            if (auth != null && pending(NodeCarryStep.RealityAuth)) {
                group.addTask { road(s, book, NodeCarryStep.RealityAuth, NodeCarryStep.VlessCarry, auth, null, "") }
            }
            val vless = vlessFn
            if (vless != null && pending(NodeCarryStep.VlessCarry)) {
                group.addTask { rungStep(s, book, NodeCarryStep.VlessCarry, vlessBytes, vless) }
            }
            val api = vlessAPIFn
            if (api != null && pending(NodeCarryStep.VlessAPI)) {
                group.addTask { rungStep(s, book, NodeCarryStep.VlessAPI, vlessBytes, api) }
            }
            val xhttpAuth = xhttpAuthFn
            if (xhttpAuth != null && pending(NodeCarryStep.XhttpAuth)) {
                group.addTask { road(s, book, NodeCarryStep.XhttpAuth, NodeCarryStep.XhttpCarry, xhttpAuth, xhttpCarryFn,
                    "the XHTTP door did not open, so nothing was sent through it") }
            }
            val wsAuth = wsAuthFn
            if (wsAuth != null && pending(NodeCarryStep.WsAuth)) {
                group.addTask { road(s, book, NodeCarryStep.WsAuth, NodeCarryStep.WsCarry, wsAuth, wsCarryFn,
                    "the CDN did not answer for this node's name, so nothing was sent through it") }
            }
            val apigwAuth = apigwAuthFn
            if (apigwAuth != null && pending(NodeCarryStep.ApigwAuth)) {
                group.addTask { road(s, book, NodeCarryStep.ApigwAuth, NodeCarryStep.ApigwCarry, apigwAuth, apigwCarryFn,
                    "the API Gateway door did not answer for its own name, so nothing was sent through it") }
            }
        }
    }

    /**
     * Runs [work] over [nodes], at most [width] at a time, launching nothing once the deadline passes or the sweep is
     * cancelled. Unsettled [skipSteps] of nodes that were never launched are marked skipped.
     */
    private suspend fun run(
        nodes: List<Server>, width: Int, deadline: Instant, book: Book,
        skipSteps: List<NodeCarryStep>, work: suspend (Server) -> Unit
    ) {
        // Declared outside the group so that, once it drains, nodes.drop(next) is exactly the set
        // never launched.
        var next = 0
        withTaskGroup { group: TaskGroup<Boolean> ->
            var running = 0
            fun launch(s: Server) {
                group.addTask {
                    work(s)
                    false
                }
                running++
            }
            suspend fun mayLaunch(): Boolean = !taskIsCancelled() && now().isBefore(deadline)

            val started = now()
            // Answers true once the deadline has passed.
            group.addTask {
                delay(java.time.Duration.between(started, deadline).toMillis())
                true
            }
            while (running < maxOf(1, width) && mayLaunch() && next < nodes.size) {
                launch(nodes[next])
                next++
            }
            // Nothing launched (empty list, or deadline already past): only the timer remains, and
            // it must be cancelled or group.next() would wait out the whole budget.
            if (running == 0) group.cancelAll()
            while (true) {
                val finished = group.next() ?: break
                if (finished is TaskGroup.Finished.Answered && finished.value == true) {
                    // Cancelling here also cuts running nodes. Their unsettled cells are settled
                    // later by settleLeftovers in [sweep].
                    if (!mayLaunch()) group.cancelAll()
                } else {
                    running--
                    if (!mayLaunch()) {
                        group.cancelAll()
                    } else if (next >= nodes.size) {
                        // The last running node finished with none left to launch; cancelling the
                        // timer lets group.next() return null and end the loop.
                        if (running == 0) group.cancelAll()
                    } else {
                        launch(nodes[next])
                        next++
                    }
                }
            }
        }
        val reason = if (taskIsCancelled()) "the sweep was cancelled" else "ran out of budget"
        val unlaunched = nodes.drop(next)
        for (server in unlaunched) {
            for (step in skipSteps) {
                val result = book.get(server.id, step)
                // Only unsettled cells are overwritten, so disabled and notMeasured cells keep
                // their own reasons.
                if (result != null && !result.isSettled) {
                    book.set(server.id, step, NodeCarryStepResult.skipped(reason), false)
                }
            }
        }
        if (unlaunched.isNotEmpty()) book.publishNow()
    }

    // A cut replaces the probe's own result only when that result is Failed or Skipped. An Ok that
    // arrives after the gate fired stands.
    internal fun cutForSilence(cut: Boolean, r: NodeCarryStepResult): Boolean =
        cut && (r.state == NodeCarryState.Failed || r.state == NodeCarryState.Skipped)

    /** True when a skipped result only reflects the sweep itself being cancelled. */
    internal suspend fun stoppedWithThePass(r: NodeCarryStepResult, cut: Boolean = false): Boolean =
        taskIsCancelled() && !cut && r.state == NodeCarryState.Skipped && !r.sweepStoppedAsking

    // A Skipped result keeps its own ms when it has one. Otherwise the time since the FirstByte
    // began is used.
    internal fun cutClock(r: NodeCarryStepResult, first: FirstByte): Long =
        if (r.state == NodeCarryState.Skipped) r.ms ?: first.elapsedMs else first.elapsedMs

    internal fun noFirstByte(wanted: Long, ms: Long): NodeCarryStepResult =
        NodeCarryStepResult.failed(
            "no first byte", 0L, wanted, ms,
            "nothing arrived in ${NodeCarryCard.duration(firstByteGate.inWholeMilliseconds)}, so the read was cut rather than waited out"
        )

    // If the probe itself got bytes, its numbers are kept and the shaped reason is appended.
    // Otherwise the result is built from what the FirstByte saw, e.g. 3000 bytes gives
    // "short(2k)".
    internal fun stalledRead(wanted: Long, first: FirstByte, probe: NodeCarryStepResult?): NodeCarryStepResult {
        val shaped = "then nothing for ${NodeCarryCard.duration(idleGate.inWholeMilliseconds)}, so the read was cut as shaped rather than waited out"
        val bytes = probe?.bytes
        if (probe != null && (probe.state == NodeCarryState.Failed || probe.state == NodeCarryState.Skipped)
            && bytes != null && bytes > 0L) {
            return NodeCarryStepResult(
                NodeCarryState.Failed, probe.ms, bytes, probe.wanted ?: wanted, probe.kbps,
                probe.word ?: shortWord(bytes),
                if (probe.detail.isNotEmpty()) "${probe.detail}; $shaped" else shaped,
                probe.mtu,
                probe.firstByteMs ?: first.value,
                probe.lastByteMs ?: first.lastValue
            )
        }
        val got = first.bytes
        return NodeCarryStepResult.failed(
            shortWord(got), got, wanted, first.elapsedMs, shaped,
            firstByteMs = first.value, lastByteMs = first.lastValue
        )
    }

    internal fun cutWhileDialling(cut: Boolean, r: NodeCarryStepResult): Boolean =
        cut && r.state == NodeCarryState.Skipped

    internal fun noSession(ms: Long): NodeCarryStepResult =
        NodeCarryStepResult.failed(
            "timeout", ms = ms,
            detail = "no session came up in ${NodeCarryCard.duration(firstByteGate.inWholeMilliseconds)}, so the dial was cut rather than waited out"
        )

    /**
     * Runs [probe] while a gate watches its byte progress; silence before the first byte raises `cut`, silence after it
     * raises `stalled` with `cut`, and a cut cancels the probe. Unless [waits], the call answers as soon as a flag rises
     * instead of with the probe's value.
     */
    private suspend fun <T> cuttingIfSilent(first: FirstByte, waits: Boolean = true, probe: suspend () -> T): Cut<T?> {
        // Sharing the caller's context makes the probe and the gate children of the caller's job,
        // so cancelling the sweep cancels both.
        val scope = CoroutineScope(coroutineContext)
        val task = ChildTask(scope, probe)
        val cut = Flag()
        val stalled = Flag()
        val began = wallClock.markNow()
        // The tick is the gate's reaction time. With gates of 8 s and 4 s it is min(250 ms, 2 s, 1
        // s) = 250 ms, and it never drops below 5 ms. A flag can rise up to one tick after its
        // gate expires.
        val tick = maxOf(5.toDuration(DurationUnit.MILLISECONDS), minOf(progressEvery, firstByteGate / 4, idleGate / 4))
        val gate = scope.launch {
            while (true) {
                delay(tick)
                // The gate stops after a cut, and the cut cancels the silent probe, so the call never
                // waits for the probe to end on its own.
                when (silence(first, began, firstByteGate, idleGate)) {
                    Silence.NoFirstByte -> {
                        cut.raise()
                        task.cancel()
                        break
                    }
                    // Stalled is raised before cut and before the cancel, so anything woken by the
                    // cancel already sees both flags.
                    Silence.Stalled -> {
                        stalled.raise()
                        cut.raise()
                        task.cancel()
                        break
                    }
                    Silence.None -> {}
                }
            }
        }
        try {
            if (!waits) {
                // The probe races a watcher of the flags. The first to answer wins and the other
                // is cancelled. When the watcher wins on a cut, the value is null.
                val raced: Cut<T?> = withTaskGroup { group: TaskGroup<Cut<T?>> ->
                    group.addTask { Cut<T?>(task.value(), cut.value, stalled.value) }
                    group.addTask {
                        while (!cut.value && !taskIsCancelled()) sleepUnlessCancelled(tick)
                        // Once cancelled, the watcher answers with the probe's own value if a first
                        // byte came, so a read that was flowing keeps what it measured.
                        Cut<T?>(if (!cut.value && first.value != null) task.value() else null, cut.value, stalled.value)
                    }
                    val finished = group.next()
                    group.cancelAll()
                    // A first task that did not answer yields a null value with whatever flags
                    // stand.
                    if (finished is TaskGroup.Finished.Answered) finished.value else Cut<T?>(null, cut.value, stalled.value)
                }
                val cancelled = taskIsCancelled()
                // Flags are dropped when the sweep itself is cancelled, so a cancellation is never
                // reported as silence.
                return Cut(raced.value, raced.cut && !cancelled, raced.stalled && !cancelled)
            }
            val value = task.value()
            val cancelled = taskIsCancelled()
            return Cut(value, cut.value && !cancelled, stalled.value && !cancelled)
        } finally {
            // The gate is stopped on every exit, including cancellation and a thrown probe.
            gate.cancel()
        }
    }

    /**
     * Holds a heavy slot, when the sweep bounds heavy rungs, for the duration of [body].
     */
    private suspend fun heavily(body: suspend () -> Unit) {
        val heavy = heavy ?: return body()
        // Acquired before try, so a failing acquire never releases a slot it did not hold. Slots
        // are held per engine, so overlapping sweeps on one engine share them.
        heavy.acquire()
        try {
            body()
        } finally {
            heavy.release()
        }
    }

    /** One rung, cut if it stays silent. */
    private suspend fun rungStep(s: Server, book: Book, step: NodeCarryStep, wanted: Long,
                                 fn: suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult) {
        val first = FirstByte(now, wallClock)
        val measured = cuttingIfSilent(first, waits = false) {
            fn(s, true) {
                first.saw(it)
                book.setIfUnsettled(s.id, step, NodeCarryStepResult.running(it, wanted))
            }
        }
        val measurement = measured.value ?: run {
            // The watcher answered first with no value: a cut is still recorded from the FirstByte's counts.
            if (measured.cut) book.set(s.id, step,
                if (measured.stalled) stalledRead(wanted, first, null) else noFirstByte(wanted, first.elapsedMs))
            return
        }
        // Stall is checked before the first-byte cut. An Ok measurement is never replaced by
        // either.
        val result = if (measured.stalled && measurement.state != NodeCarryState.Ok) {
            stalledRead(wanted, first, measurement)
        } else if (cutForSilence(measured.cut, measurement)) {
            noFirstByte(wanted, first.elapsedMs)
        } else measurement
            .withFirstByte(first.value)
            .withLastByte(first.lastValue)
        if (stoppedWithThePass(result, measured.cut)) return
        book.set(s.id, step, result)
    }

    /** The control-plane carry step. */
    private suspend fun front(s: Server, book: Book, wantVolume: Boolean) {
        // 32 KiB when volume is wanted, 4 KiB otherwise.
        val wanted = if (wantVolume) 32 * 1024L else 4 * 1024L
        val first = FirstByte(now, wallClock)
        val measured = cuttingIfSilent(first, waits = false) {
            frontFn(s, wantVolume) {
                first.saw(it)
                book.setIfUnsettled(s.id, NodeCarryStep.FrontCarry, NodeCarryStepResult.running(it, wanted))
            }
        }
        val value = measured.value
        // A stall is recorded even when the race left no value, using the FirstByte's counts.
        if (measured.stalled && value?.state != NodeCarryState.Ok) {
            book.set(s.id, NodeCarryStep.FrontCarry, stalledRead(wanted, first, value))
            return
        }
        if (value != null && !cutForSilence(measured.cut, value)) {
            book.set(s.id, NodeCarryStep.FrontCarry, value.withFirstByte(first.value).withLastByte(first.lastValue))
            return
        }
        if (taskIsCancelled()) return
        // Reached when the watcher won the race with no value, or the result was cut for silence.
        book.set(s.id, NodeCarryStep.FrontCarry, noFirstByte(wanted, first.elapsedMs))
    }

    /**
     * One node's AWG session: one real handshake, then a TCP carry. The handshake is marked running first, and the carry
     * is only asked for while its cell is still pending.
     */
    private suspend fun session(s: Server, book: Book) {
        // Read before the handshake is marked running. The carry is asked for only when its cell
        // was pending at that moment.
        val needsCarry = book.get(s.id, awgCarryStep)?.state == NodeCarryState.Pending
        book.set(s.id, NodeCarryStep.AwgHandshake, NodeCarryStepResult.running(null, null))

        val first = FirstByte(now, wallClock)
        val measured = cuttingIfSilent(first, waits = false) {
            awgFn(s, needsCarry) { total ->
                first.saw(total)
                book.setIfUnsettled(s.id, awgCarryStep, NodeCarryStepResult.running(total, tcpBytes))
            }
        }
        val steps = measured.value ?: run {
            // The watcher answered first with no value: the cells are settled from the FirstByte's counts. A
            // stall means bytes came, so the session was up and only a silent dial is no session.
            if (measured.cut) {
                if (!measured.stalled) book.set(s.id, NodeCarryStep.AwgHandshake, noSession(first.elapsedMs), false)
                book.set(s.id, awgCarryStep,
                    if (measured.stalled) stalledRead(tcpBytes, first, null) else noFirstByte(tcpBytes, first.elapsedMs))
            }
            return
        }
        val measuredCut = measured.cut
        // A cancelled handshake writes neither cell.
        if (stoppedWithThePass(steps.handshake, measuredCut)) return
        val handshake = if (cutWhileDialling(measuredCut, steps.handshake)) {
            noSession(cutClock(steps.handshake, first))
        } else steps.handshake
        if (!stoppedWithThePass(handshake, measuredCut)) {
            book.set(s.id, NodeCarryStep.AwgHandshake, handshake, false)
        }
        // When the handshake is Ours and the carry reports itself unreached, the carry cell
        // repeats the handshake answer.
        if (handshake.state == NodeCarryState.Ours && steps.carry.isUnreachedConclusion) {
            return book.set(s.id, awgCarryStep, handshake)
        }
        val result = if (measured.stalled && steps.carry.state != NodeCarryState.Ok) {
            stalledRead(tcpBytes, first, steps.carry)
        } else if (cutForSilence(measuredCut, steps.carry)) {
            noFirstByte(tcpBytes, cutClock(steps.carry, first))
        } else steps.carry.withFirstByte(first.value).withLastByte(first.lastValue)
        if (stoppedWithThePass(result, measuredCut)) return
        book.set(s.id, awgCarryStep, result)
    }

    /** Door acceptance before carry: the carry is tried only if it is still pending and the door passed. */
    private suspend fun road(
        s: Server, book: Book, door: NodeCarryStep, carry: NodeCarryStep,
        doorFn: suspend (Server) -> NodeCarryStepResult,
        carryFn: (suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult)?,
        unreached: String
    ) {
        book.set(s.id, door, NodeCarryStepResult.running(null, null))
        val sign = doorFn(s)
        // Unlike the rungs there is no silence gate here. The door's own timeout bounds it.
        if (stoppedWithThePass(sign)) return
        book.set(s.id, door, sign)
        // A carry that is not pending (disabled or notMeasured at prefill) or has no function
        // stops after the door.
        if (book.get(s.id, carry)?.state != NodeCarryState.Pending || carryFn == null) return
        if (sign.state != NodeCarryState.Ok) {
            // The door's own answer is repeated when it is Ours; otherwise the carry was not measured.
            book.set(s.id, carry,
                if (sign.state != NodeCarryState.Ours) NodeCarryStepResult.notMeasured("\u2014", unreached) else sign)
            return
        }
        // The heavy slot is held only for the carry, never for the door.
        heavily { rungStep(s, book, carry, vlessBytes, carryFn) }
    }

    /** Asks the conditional corners about failed facts in order: camouflage, then packet search, then the clamped carry. */
    private suspend fun explain(s: Server, book: Book, deadline: Instant) {
        val c = conditionals ?: return
        // The deadline is checked before each conditional. One started just before it may still
        // run past it.
        if (taskIsCancelled() || !now().isBefore(deadline)) return

        if (maskIsInQuestion(book.get(s.id, NodeCarryStep.RealityAuth))) {
            book.set(s.id, NodeCarryStep.Camouflage, NodeCarryStepResult.running(null, null))
            book.set(s.id, NodeCarryStep.Camouflage, c.camouflage(s))
        }
        if (packetSearch &&
            packetSizeIsInQuestion(book.get(s.id, awgCarryStep)) && now().isBefore(deadline)) {
            book.set(s.id, NodeCarryStep.Pmtu, NodeCarryStepResult.running(null, null))
            book.set(s.id, NodeCarryStep.Pmtu, c.pmtu(s))
        }
        // Uses the Pmtu cell as it now stands: only a Failed result with a positive mtu triggers
        // the clamped carry.
        val mtu = clampWorthTrying(book.get(s.id, NodeCarryStep.Pmtu))
        if (mtu != null && now().isBefore(deadline)) {
            book.set(s.id, NodeCarryStep.AwgTCPClamped, NodeCarryStepResult.running(0L, tcpBytes))
            book.set(s.id, NodeCarryStep.AwgTCPClamped, c.clampedCarry(s, mtu).at(mtu))
        }
    }

    private class Cut<T>(val value: T, val cut: Boolean, val stalled: Boolean)

    private class Flag {
        /**
         * Volatile because the gate and the watcher read and raise it from other coroutines.
         */
        @Volatile var value: Boolean = false
            private set

        fun raise() {
            value = true
        }
    }

    private class HeavyQueue(width: Int) {
        private val slots = Semaphore(width)

        /** Acquiring is not interrupted by cancellation. */
        suspend fun acquire() = withContext(NonCancellable) { slots.acquire() }

        fun release() = slots.release()
    }

    /** The real probe bridge. */
    interface LiveBridge {
        fun isAvailable(): Boolean
        suspend fun awgSession(server: Server, url: String, targetIP: String?, wantBytes: Long, handshake: Duration, carry: Duration, onProgress: (Long) -> Unit): AWGSteps
        suspend fun pmtu(server: Server, handshake: Duration, timeout: Duration): NodeCarryStepResult
        suspend fun clampedCarry(server: Server, url: String, targetIP: String?, wantBytes: Long, mtu: Long, handshake: Duration, carry: Duration): NodeCarryStepResult
        suspend fun camouflage(server: Server, names: Map<String, String>, timeout: Duration): NodeCarryStepResult
        suspend fun realityAuth(server: Server, timeout: Duration): NodeCarryStepResult
        suspend fun vlessCarry(server: Server, url: String, targetIP: String?, wantBytes: Long, timeout: Duration, onProgress: (Long) -> Unit): NodeCarryStepResult
        suspend fun vlessAPI(server: Server, url: String, expectedHost: String?, hostHeader: String?, wantBytes: Long, timeout: Duration, onProgress: (Long) -> Unit): NodeCarryStepResult
        suspend fun xhttpAuth(server: Server, timeout: Duration): NodeCarryStepResult
        suspend fun xhttpCarry(server: Server, url: String, targetIP: String?, wantBytes: Long, timeout: Duration, onProgress: (Long) -> Unit): NodeCarryStepResult
        suspend fun wsAuth(server: Server, timeout: Duration): NodeCarryStepResult
        suspend fun wsCarry(server: Server, url: String, targetIP: String?, wantBytes: Long, timeout: Duration, onProgress: (Long) -> Unit): NodeCarryStepResult
        suspend fun apigwAuth(server: Server, timeout: Duration): NodeCarryStepResult
        suspend fun apigwCarry(server: Server, url: String, targetIP: String?, wantBytes: Long, timeout: Duration, onProgress: (Long) -> Unit): NodeCarryStepResult
    }

    enum class Silence { None, NoFirstByte, Stalled }

    companion object {
        /** Heavy rungs per node, spread over the heavy width by the budget. */
        const val heavySteps = 4
        /** The most lanes a sweep may run at once. */
        const val maxWidth = 4
        /** The packet search is off. */
        const val packetSearchIsOff = true
        /** Bytes the AWG carry tries to pull. */
        const val tcpBytes = 102400L
        /** Bytes the vless-family carries try to pull. */
        const val vlessBytes = 102400L
        /** Progress is published at most this often. */
        val progressEvery: Duration = 250.toDuration(DurationUnit.MILLISECONDS)

        /** The worst-case wall of one node when heavy rungs are unbounded. */
        val worstNode: Duration
            get() = NodeCarryDeadlines.handshake + NodeCarryDeadlines.carry +
                NodeCarryDeadlines.handshake + NodeCarryDeadlines.packetSearch

        /** The sweep budget: one worst node per wave of lanes. */
        fun budget(fleet: Int, width: Int, heavyWidth: Int? = null): Duration {
            // Width is clamped to 1..4 as in the constructor. A fleet of 0 or less still counts as
            // one wave.
            val lanes = maxOf(1, minOf(width, maxWidth))
            val waves = maxOf(1, ceil(maxOf(0, fleet).toDouble() / lanes).toInt())
            return worstNode(heavyWidth) * waves
        }

        /** The worst-case wall of one node when at most [heavyWidth] heavy rungs run at once. */
        fun worstNode(heavyWidth: Int?): Duration {
            if (heavyWidth != null && heavyWidth > 0) {
                // Example: heavyWidth 3 gives ceil(4/3) = 2 rounds of handshake plus carry. A
                // heavyWidth of 0 or less falls back to the unbounded figure.
                val rounds = ceil(heavySteps.toDouble() / heavyWidth).toInt()
                return NodeCarryDeadlines.handshake +
                    (NodeCarryDeadlines.handshake + NodeCarryDeadlines.carry) * rounds +
                    NodeCarryDeadlines.handshake + NodeCarryDeadlines.packetSearch
            }
            return worstNode
        }

        /** Every step a node may hold, in report order. */
        internal fun everyStep(carry: NodeCarryStep): List<NodeCarryStep> = listOf(
            NodeCarryStep.FrontCarry, NodeCarryStep.VlessAPI, NodeCarryStep.RealityAuth, NodeCarryStep.VlessCarry,
            NodeCarryStep.AwgHandshake, carry, NodeCarryStep.XhttpAuth, NodeCarryStep.XhttpCarry,
            NodeCarryStep.WsAuth, NodeCarryStep.WsCarry, NodeCarryStep.ApigwAuth, NodeCarryStep.ApigwCarry
        )

        /** The opening cell of a door/carry pair: disabled when the node offers no such channel. */
        internal fun roadStart(channel: NodeChannel, on: Server, canAsk: Boolean, bridge: NodeCarryStepResult): NodeCarryStepResult {
            // A channel the node does not offer is disabled even when the bridge is absent.
            if (!ProvenServers.offers(channel, on)) {
                return NodeCarryStepResult.disabled("this node publishes no ${ProvenServers.protocolName(channel, on)} rung")
            }
            return if (canAsk) NodeCarryStepResult.pending else bridge
        }

        /**
         * Integer division: 1536 gives "short(1k)" and 1023 gives "short(1023b)".
         * [packetSizeIsInQuestion] keys on the "short(" prefix, so changing this format stops PMTU
         * checks.
         */
        fun shortWord(bytes: Long): String =
            if (bytes >= 1024L) "short(${bytes / 1024L}k)" else "short(${bytes}b)"

        /**
         * Before the first byte, only the first-byte gate applies, counted from began. After it,
         * only the idle gate applies.
         */
        internal fun silence(first: FirstByte, began: TimeMark, firstByteGate: Duration, idleGate: Duration): Silence {
            val idleFor = first.idleFor
            if (idleFor != null) {
                return if (idleFor >= idleGate) Silence.Stalled else Silence.None
            }
            return if (began.elapsedNow() >= firstByteGate) Silence.NoFirstByte else Silence.None
        }

        fun clampWorthTrying(pmtu: NodeCarryStepResult?): Long? {
            if (pmtu != null && pmtu.state == NodeCarryState.Failed) {
                val mtu = pmtu.mtu
                if (mtu != null && mtu > 0L) return mtu
            }
            return null
        }

        fun maskIsInQuestion(auth: NodeCarryStepResult?): Boolean =
            auth?.state == NodeCarryState.Failed && auth?.word == "camo"

        fun packetSizeIsInQuestion(carry: NodeCarryStepResult?): Boolean =
            carry?.state == NodeCarryState.Failed && (carry?.word ?: "").startsWith("short(")

        fun bridgeAbsentReason(isAvailable: Boolean): String =
            if (isAvailable) "the bridge is here but was not used \u2014 this is a bug, please report it"
            else "the probe bridge is not in this process (a simulator, or a build without the laboratory)"

        /** The live wiring: every bridge-backed probe is dropped when the bridge is not available. */
        fun live(
            bridge: LiveBridge,
            front: suspend (String, Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult,
            awgHandshake: suspend (Server, Duration, (Long) -> Unit) -> AWGSteps,
            central: CentralCandidate,
            carryTargetIP: String?,
            names: Map<String, String>,
            width: Int,
            heavyWidth: Int? = null,
            asn: Long?,
            network: () -> String,
            now: () -> Instant = { Instant.now() },
            wallClock: TimeSource = TimeSource.Monotonic
        ): NodeCarryEngine {
            // Availability is read once, when the engine is built.
            val available = bridge.isAvailable()
            val unmeasured = bridgeAbsentReason(available)
            val url = NodeCarryTarget.carryTargetURL
            val frontFn: suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult = { server, wantVolume, onProgress ->
                front(central.baseURL.host, server, wantVolume, onProgress)
            }
            // Without the bridge the handshake is still measured, and the carry is reported
            // notMeasured with the bridge reason.
            val awgFn: suspend (Server, Boolean, (Long) -> Unit) -> AWGSteps = { server, wantVolume, onProgress ->
                if (available) {
                    // With wantVolume false the bridge is asked for 0 bytes.
                    bridge.awgSession(server, url, carryTargetIP, if (wantVolume) tcpBytes else 0L,
                        NodeCarryDeadlines.handshake, NodeCarryDeadlines.carry, onProgress)
                } else {
                    awgHandshake(server, NodeCarryDeadlines.handshake, onProgress)
                        .copy(carry = NodeCarryStepResult.notMeasured("bridge", unmeasured))
                }
            }
            val authFn: suspend (Server) -> NodeCarryStepResult = { server ->
                bridge.realityAuth(server, NodeCarryDeadlines.handshake)
            }
            // The Boolean is ignored: the vless-family carries always ask for vlessBytes.
            val vlessFn: suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult = { server, _, onProgress ->
                bridge.vlessCarry(server, url, carryTargetIP, vlessBytes, NodeCarryDeadlines.carry, onProgress)
            }
            val xhttpAuthFn: suspend (Server) -> NodeCarryStepResult = { server ->
                bridge.xhttpAuth(server, NodeCarryDeadlines.handshake)
            }
            val xhttpCarryFn: suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult = { server, _, onProgress ->
                bridge.xhttpCarry(server, url, carryTargetIP, vlessBytes, NodeCarryDeadlines.carry, onProgress)
            }
            val wsAuthFn: suspend (Server) -> NodeCarryStepResult = { server ->
                bridge.wsAuth(server, NodeCarryDeadlines.handshake)
            }
            val wsCarryFn: suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult = { server, _, onProgress ->
                bridge.wsCarry(server, url, carryTargetIP, vlessBytes, NodeCarryDeadlines.carry, onProgress)
            }
            val apigwAuthFn: suspend (Server) -> NodeCarryStepResult = { server ->
                bridge.apigwAuth(server, NodeCarryDeadlines.handshake)
            }
            val apigwCarryFn: suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult = { server, _, onProgress ->
                bridge.apigwCarry(server, url, carryTargetIP, vlessBytes, NodeCarryDeadlines.carry, onProgress)
            }
            val installURL = central.baseURL.newBuilder().addPathSegments("fleet-install.sh").build().absoluteString
            val vlessAPIFn: suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult = { server, _, onProgress ->
                bridge.vlessAPI(server, installURL, central.baseURL.host, central.baseURL.host, vlessBytes,
                    NodeCarryDeadlines.carry, onProgress)
            }
            val conditionals = Conditionals(
                camouflage = { server -> bridge.camouflage(server, names, NodeCarryDeadlines.handshake) },
                pmtu = { server -> bridge.pmtu(server, NodeCarryDeadlines.handshake, NodeCarryDeadlines.packetSearch) },
                clampedCarry = { server, mtu ->
                    bridge.clampedCarry(server, url, carryTargetIP, tcpBytes, mtu,
                        NodeCarryDeadlines.handshake, NodeCarryDeadlines.carry)
                }
            )
            // Bridge-backed functions are null when unavailable, so the prefill marks their cells
            // notMeasured. The front and AWG functions are always present. packetSearch keeps its
            // false default, so this wiring never probes Pmtu or runs the clamped carry.
            return NodeCarryEngine(
                frontFn = frontFn, awgFn = awgFn, authFn = if (available) authFn else null,
                vlessFn = if (available) vlessFn else null, vlessAPIFn = if (available) vlessAPIFn else null,
                xhttpAuthFn = if (available) xhttpAuthFn else null,
                xhttpCarryFn = if (available) xhttpCarryFn else null,
                wsAuthFn = if (available) wsAuthFn else null, wsCarryFn = if (available) wsCarryFn else null,
                apigwAuthFn = if (available) apigwAuthFn else null,
                apigwCarryFn = if (available) apigwCarryFn else null,
                awgCarryStep = NodeCarryStep.AwgTCP, conditionals = if (available) conditionals else null,
                bridgeAbsent = unmeasured, width = width,
                heavyWidth = heavyWidth,
                now = now, asn = asn, network = network, wallClock = wallClock
            )
        }
    }
}

/** Milliseconds between two instants. */
private fun millis(from: Instant, to: Instant): Long = java.time.Duration.between(from, to).toMillis()
