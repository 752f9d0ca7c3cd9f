package com.valsalia.core.engines

import com.valsalia.core.coreJson
import com.valsalia.core.config.PrefixComplement
import com.valsalia.core.models.NodeCarryBridgeResult
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.RealityParams
import com.valsalia.core.models.Server

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The live [NodeCarryEngine.LiveBridge]: it brackets each bridge call with begin / end,
 * polls the call's progress, and runs the call itself on its own threads, never on the
 * caller's. A caller that is cancelled cancels the bridge call and still waits for its
 * answer.
 */
object NodeCarryBridge : NodeCarryEngine.LiveBridge {

    private class Installed(
        val calls: ProbeCalls,
        val credential: () -> ProbeCredential,
        val interfaceIndex: suspend () -> Int?,
    )

    /**
     * Volatile so install and uninstall on one thread are seen by calls on any other.
     */
    @Volatile private var installed: Installed? = null

    /**
     * Install the shell's calls, where to read the credential that names this client to every node, and
     * the way to ask which interface a probe has to leave through. Until this is called the
     * bridge is not available.
     */
    fun install(calls: ProbeCalls, credential: () -> ProbeCredential, interfaceIndex: suspend () -> Int?) {
        // The three parts are replaced together; a call already running keeps what it read.
        installed = Installed(calls, credential, interfaceIndex)
    }

    fun uninstall() {
        installed = null
    }

    /**
     * The credential's private key, decoded. A key that is missing or will not decode
     * gives an empty array.
     */
    val probeKey: ByteArray
        get() {
            val base64 = installed?.credential?.let { it().privateKeyBase64 } ?: return ByteArray(0)

            // Only whole 4-character groups are decoded: 44 characters are tried, 43 give an empty
            // array.
            if (base64.length % 4 != 0) return ByteArray(0)
            return try {
                Base64.getDecoder().decode(base64)
            } catch (e: IllegalArgumentException) {
                ByteArray(0)
            }
        }

    override fun isAvailable(): Boolean = installed != null

    /** How often a running call's progress is read. */
    internal val pollEvery: Duration = 100.milliseconds

    /** Where progress polling runs, apart from any caller's scope. */
    private val pollers = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("valsalia.probe.progress"),
    )

    /** How long a bridge call may wait for a thread before the wait is noted. */
    private val waitWorthReporting: Duration = 1.seconds

    /**
     * The threads bridge calls run on: a new one whenever none is idle, and an idle one
     * let go after a minute.
     */
    private val bodies: ExecutorService = ThreadPoolExecutor(
        0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS,
        SynchronousQueue(),
        object : ThreadFactory {
            private val count = AtomicLong()

            // Daemon threads do not keep the process alive; the counter keeps thread names unique.
            override fun newThread(work: Runnable) = Thread(work, "valsalia.probe.bridge-${count.incrementAndGet()}").apply { isDaemon = true }
        },
    )

    /** Where the bridge writes lines worth noting: long waits for a thread and names that did not resolve. */
    @Volatile var note: ((String) -> Unit)? = null

    /**
     * Waited 1.25 s and ran 3 s gives "name waited 1.2s for a thread, then ran 3.0s".
     */
    internal fun waitedLine(name: String, waited: Duration, ran: Duration): String =
        "$name waited ${oneDecimal(waited)}s for a thread, then ran ${oneDecimal(ran)}s"

    /**
     * The double is rounded half to even at one decimal: 1.25 s gives "1.2", 1.75 s gives "1.8".
     */
    private fun oneDecimal(d: Duration): String =
        BigDecimal(d.toDouble(DurationUnit.SECONDS)).setScale(1, RoundingMode.HALF_EVEN).toPlainString()

    private data class Answer(val answer: String, val waited: Duration)

    /**
     * Run [body] with the run's handle on one of [bodies], polling progress meanwhile.
     * If the caller is cancelled, the bridge call is cancelled and its answer still awaited.
     */
    private suspend fun call(
        name: String,
        calls: ProbeCalls,
        onProgress: (Long) -> Unit,
        body: (Long) -> String,
    ): Answer {
        // Run is built before the try: if begin throws there is no handle to end and the finally
        // is not entered.
        val run = Run(calls, onProgress)
        try {
            val handle = run.handle
            val queuedAt = TimeSource.Monotonic.markNow()
            val answer = CompletableDeferred<Answer>()
            // The pool hands the body to an idle thread or starts a new one, so it is not held
            // back by a queue.
            bodies.execute {
                // Time from queueing to a thread picking the body up.
                val waited = queuedAt.elapsedNow()
                val started = TimeSource.Monotonic.markNow()
                val text = try {
                    body(handle)
                } catch (e: Throwable) {
                    answer.completeExceptionally(e)
                    return@execute
                }
                // The line is written only after the body returned, so it can include the run
                // time; a body that threw writes none.
                if (waited >= waitWorthReporting) {
                    note?.invoke(waitedLine(name, waited, started.elapsedNow()))
                }
                answer.complete(Answer(text, waited))
            }
            return try {
                answer.await()
            } catch (e: CancellationException) {
                // A cancellation while this coroutine is still active did not come from the caller
                // (the body itself may have failed with one), so it is passed on and the run is
                // not cancelled.
                if (coroutineContext.isActive) throw e
                run.cancel()
                // The wait is not cancellable, so the finally below ends the handle only after the
                // body has returned, never while it may still be using the handle.
                withContext(NonCancellable) { answer.await() }
            }
        } finally {
            run.end()
        }
    }

    /**
     * Clamped to the Int range the bridge takes: Duration.INFINITE becomes 2147483647 ms.
     */
    private fun millis(d: Duration): Int =
        d.inWholeMilliseconds.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

    /**
     * Null without an install, or when no interface is given; callers report that as noRoad.
     */
    suspend fun interfaceIndex(): Int? = installed?.interfaceIndex?.invoke()

    /** Limits how many address lookups run at once. */
    class LookupLimit(width: Int) {

        // A width of zero or less becomes 1, since a Semaphore needs at least one permit.
        val width = width.coerceAtLeast(1)

        private val slots = Semaphore(this.width)

        /**
         * Run [work] holding a slot, released once it answers or raises. A caller cancelled
         * before it holds a slot gets null; once it holds one, [work] runs to the end.
         */
        suspend fun <T> run(work: suspend () -> T): T? {
            try {
                // acquire returns at once without checking cancellation when a permit is free, so
                // an already cancelled caller is stopped here instead of taking a slot.
                coroutineContext.ensureActive()
                slots.acquire()
            } catch (e: CancellationException) {
                // Cancellation before a slot is held is not rethrown: the caller gets null, which
                // address turns into no address.
                return null
            }

            try {
                // Once the slot is held the work cannot be cancelled, so the slot is released only
                // when the work has really finished.
                return withContext(NonCancellable) { work() }
            } finally {
                slots.release()
            }
        }
    }

    /** At most four address lookups at once. */
    internal val lookups = LookupLimit(width = 4)

    /** A name's address, remembered for [resolvedFor] so it is not looked up again meanwhile. */
    private class Resolved(val ip: String, val at: TimeMark)

    private val resolvedLock = Any()

    private val resolved = HashMap<String, Resolved>()

    /**
     * 120 seconds. An older entry is skipped and is replaced when the name is next resolved.
     */
    val resolvedFor: Duration = (2 * 60).seconds

    private fun remembered(name: String): String? = synchronized(resolvedLock) {
        resolved[name]?.takeIf { it.at.elapsedNow() < resolvedFor }?.ip
    }

    private fun remember(name: String, ip: String): Unit = synchronized(resolvedLock) {
        resolved[name] = Resolved(ip, TimeSource.Monotonic.markNow())
    }

    private fun isIPv4(host: String): Boolean =
        PrefixComplement.addressBytes(host, PrefixComplement.Family.V4) != null

    /** The IPv4 address a name resolves to, or the name itself when it already is one. */
    suspend fun address(of: String): String? {
        return address(of, lookups, NodeCarryDeadlines.nameLookup) { name -> RawReach.resolve(name).addresses }
    }

    /**
     * Resolve [of] through [through], waiting at most [waitFor] for the answer; null when
     * nothing IPv4 came back in time.
     */
    internal suspend fun address(
        of: String,
        through: LookupLimit,
        waitFor: Duration,
        lookUp: suspend (String) -> List<String>,
    ): String? {
        // A literal IPv4 address takes no slot and no lookup.
        if (isIPv4(of)) return of

        // The lookup runs in its own scope, so it is not tied to the caller's cancellation.
        val lookup = apart.async { through.run { lookUp(of) } }
        // The wait is uncancellable and bounded by waitFor, so a cancelled caller still waits up
        // to waitFor. On timeout the lookup keeps running in apart and keeps its slot until it
        // answers; the late answer is dropped.
        val addresses = withContext(NonCancellable) { withTimeoutOrNull(waitFor) { lookup.await() } }.orEmpty()
        // Only the first IPv4 answer is used; a name with only IPv6 answers gives null.
        return addresses.firstOrNull { address -> isIPv4(address) }
    }

    /**
     * Resolve several names, at most [through]'s width at a time. A name that did not
     * resolve is paired with null.
     */
    internal suspend fun addresses(
        of: List<String>,
        through: LookupLimit = lookups,
        waitFor: Duration = NodeCarryDeadlines.nameLookup,
        lookUp: suspend (String) -> List<String> = { name -> RawReach.resolve(name).addresses },
    ): List<Pair<String, String?>> {
        return BoundedFanOut.map(of, through.width) { name -> name to address(name, through, waitFor, lookUp) }
    }

    /**
     * Resolve the carry target's host and every server's cover name. Remembered addresses
     * are reused, the rest are looked up and remembered. A name that did not resolve is
     * absent from the answer.
     */
    suspend fun resolveAll(carryTarget: String, servers: List<Server>): Map<String, String> {
        // A linked set drops duplicate names and keeps order, the carry target's host first.
        val names = linkedSetOf<String>()
        host(carryTarget)?.let(names::add)

        for (server in servers) coverName(server)?.let(names::add)

        // A name with a remembered address is not asked again.
        val out = LinkedHashMap<String, String>()
        // A remembered name goes straight into the answer and is not remembered again, so its
        // two-minute window is not extended.
        val asking = names.mapNotNull { name ->
            remembered(name)?.let { address -> out[name] = address; return@mapNotNull null }

            name
        }

        val answers = addresses(asking)

        val unresolved = mutableListOf<String>()

        for ((name, address) in answers) {
            if (address != null) {
                out[name] = address
                remember(name, address)
            } else {
                unresolved += name
            }
        }

        // The count includes remembered names: 5 names with 3 answered, 2 of them remembered, read
        // "(3 of 5 answered)".
        if (unresolved.isNotEmpty()) {
            note?.invoke(
                "did not resolve: ${unresolved.sorted().joinToString(" ")} " +
                    "(${out.size} of ${names.size} answered)"
            )
        }

        return out
    }

    /** The server name of a server's vless-reality transport, if it has one. */
    fun coverName(of: Server): String? {
        // Only the first vless-reality transport counts.
        val transport = of.transports.firstOrNull { it.protocolName == "vless-reality" } ?: return null
        return RealityParams.from(transport.params)?.serverName
    }

    /**
     * Null for anything that is not an http or https URL, so no host name is added.
     */
    fun host(of: String): String? = of.toHttpUrlOrNull()?.host

    /**
     * SupervisorJob so one failed lookup does not cancel the others.
     */
    private val apart = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("valsalia.probe.names"))

    override suspend fun realityAuth(server: Server, timeout: Duration): NodeCarryStepResult {
        // Order matters: no install, then no interface, then no params each give their own step,
        // and the bridge is not called.
        val bridge = installed?.calls ?: return noBridge
        val index = interfaceIndex() ?: return noRoad
        val params = params(server, index) ?: return noParams

        val (answer, waited) = call("realityAuth(server:timeout:)", bridge, {}) { bridge.realityAuth(params, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer), waited)
    }

    override suspend fun vlessCarry(
        server: Server,
        url: String,
        targetIP: String?,
        wantBytes: Long,
        timeout: Duration,
        onProgress: (Long) -> Unit,
    ): NodeCarryStepResult {
        val bridge = installed?.calls ?: return noBridge
        val index = interfaceIndex() ?: return noRoad
        val params = params(server, index, targetIP = targetIP) ?: return noParams

        val (answer, waited) = call(
            "vlessCarry(server:url:targetIP:wantBytes:timeout:onProgress:)",
            bridge,
            onProgress
        ) { bridge.vlessCarry(params, url, wantBytes, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer, wantBytes), waited)
    }

    override suspend fun xhttpAuth(server: Server, timeout: Duration): NodeCarryStepResult {
        val bridge = installed?.calls ?: return noBridge
        val index = interfaceIndex() ?: return noRoad
        val params = params(server, index) ?: return noParams

        val (answer, waited) = call("xhttpAuth(server:timeout:)", bridge, {}) { bridge.xhttpAuth(params, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer), waited)
    }

    override suspend fun xhttpCarry(
        server: Server,
        url: String,
        targetIP: String?,
        wantBytes: Long,
        timeout: Duration,
        onProgress: (Long) -> Unit,
    ): NodeCarryStepResult {
        val bridge = installed?.calls ?: return noBridge
        val index = interfaceIndex() ?: return noRoad
        val params = params(server, index, targetIP = targetIP) ?: return noParams

        val (answer, waited) = call("xhttpCarry(server:url:targetIP:wantBytes:timeout:onProgress:)", bridge, onProgress) { bridge.xhttpCarry(params, url, wantBytes, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer, wantBytes), waited)
    }

    override suspend fun wsAuth(server: Server, timeout: Duration): NodeCarryStepResult {
        val bridge = installed?.calls ?: return noBridge
        val index = interfaceIndex() ?: return noRoad
        val params = params(server, index) ?: return noParams

        val (answer, waited) = call("wsAuth(server:timeout:)", bridge, {}) { bridge.wsAuth(params, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer), waited)
    }

    override suspend fun wsCarry(
        server: Server,
        url: String,
        targetIP: String?,
        wantBytes: Long,
        timeout: Duration,
        onProgress: (Long) -> Unit,
    ): NodeCarryStepResult {
        val bridge = installed?.calls ?: return noBridge
        val index = interfaceIndex() ?: return noRoad
        val params = params(server, index, targetIP = targetIP) ?: return noParams

        val (answer, waited) = call("wsCarry(server:url:targetIP:wantBytes:timeout:onProgress:)", bridge, onProgress) { bridge.wsCarry(params, url, wantBytes, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer, wantBytes), waited)
    }

    override suspend fun apigwAuth(server: Server, timeout: Duration): NodeCarryStepResult {
        val bridge = installed?.calls ?: return noBridge
        val index = interfaceIndex() ?: return noRoad
        val params = params(server, index) ?: return noParams

        val (answer, waited) = call("apigwAuth(server:timeout:)", bridge, {}) { bridge.apigwAuth(params, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer), waited)
    }

    override suspend fun apigwCarry(
        server: Server,
        url: String,
        targetIP: String?,
        wantBytes: Long,
        timeout: Duration,
        onProgress: (Long) -> Unit,
    ): NodeCarryStepResult {
        val bridge = installed?.calls ?: return noBridge
        val index = interfaceIndex() ?: return noRoad
        val params = params(server, index, targetIP = targetIP) ?: return noParams

        val (answer, waited) = call("apigwCarry(server:url:targetIP:wantBytes:timeout:onProgress:)", bridge, onProgress) { bridge.apigwCarry(params, url, wantBytes, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer, wantBytes), waited)
    }

    override suspend fun vlessAPI(
        server: Server,
        url: String,
        expectedHost: String?,
        hostHeader: String?,
        wantBytes: Long,
        timeout: Duration,
        onProgress: (Long) -> Unit,
    ): NodeCarryStepResult {
        val bridge = installed?.calls ?: return noBridge
        val index = interfaceIndex() ?: return noRoad
        val params = params(server, index, expectedHost = expectedHost, hostHeader = hostHeader) ?: return noParams

        // Same bridge call as vlessCarry; only expected_host and host_header in the params differ.
        val (answer, waited) = call(
            "vlessAPI(server:url:expectedHost:hostHeader:wantBytes:timeout:onProgress:)",
            bridge,
            onProgress
        ) { bridge.vlessCarry(params, url, wantBytes, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer, wantBytes), waited)
    }

    override suspend fun awgSession(
        server: Server,
        url: String,
        targetIP: String?,
        wantBytes: Long,
        handshake: Duration,
        carry: Duration,
        onProgress: (Long) -> Unit,
    ): NodeCarryEngine.AWGSteps = awgSession(server, url, targetIP, wantBytes, handshake, carry, mtu = null, onProgress = onProgress)

    /**
     * One session, two verdicts: the handshake and the carry both come out of the same
     * bridge call. [mtu], when given, travels in the params.
     */
    suspend fun awgSession(
        server: Server,
        url: String,
        targetIP: String?,
        wantBytes: Long,
        handshake: Duration,
        carry: Duration,
        mtu: Long?,
        onProgress: (Long) -> Unit,
    ): NodeCarryEngine.AWGSteps {
        // installed is read once so the calls and credential come from the same install even if it
        // changes meanwhile.
        val current = installed ?: return NodeCarryEngine.AWGSteps(noBridge, noBridge)
        val bridge = current.calls
        val credential = current.credential()
        val index = interfaceIndex()
            ?: return NodeCarryEngine.AWGSteps(noRoad, noRoad)
        val params = params(server, index, targetIP = targetIP, mtu = mtu)
            ?: return NodeCarryEngine.AWGSteps(noParams, noParams)

        val (answer, waited) = call(
            "awgSession(server:url:targetIP:wantBytes:handshake:carry:mtu:onProgress:)",
            bridge,
            onProgress
        ) { bridge.awgTCP(params, credential.privateKeyBase64, url, wantBytes, millis(handshake), millis(carry), it) }

        // An unreadable answer gives the same unreadable step for both verdicts.
        val session = NodeCarryBridgeResult.decodeSession(answer) ?: run {
            val unreadable = NodeCarryBridgeResult.unreadable(answer)
            return NodeCarryEngine.AWGSteps(unreadable, unreadable)
        }
        // Both verdicts carry the same thread wait, since one call produced them.
        return NodeCarryEngine.AWGSteps(
            NodeCarryBridgeResult.queued(session.handshake.step(), waited),
            NodeCarryBridgeResult.queued(session.carry.step(wantBytes), waited),
        )
    }

    override suspend fun clampedCarry(
        server: Server,
        url: String,
        targetIP: String?,
        wantBytes: Long,
        mtu: Long,
        handshake: Duration,
        carry: Duration,
    ): NodeCarryStepResult {
        // No progress is reported for a clamped carry.
        val session = awgSession(server, url, targetIP, wantBytes, handshake, carry, mtu, { })

        // The carry only counts when the handshake got through; otherwise the handshake's
        // verdict is the answer.
        return if (session.handshake.state == NodeCarryState.Ok) session.carry else session.handshake
    }

    suspend fun awgHandshake(
        server: Server,
        timeout: Duration,
        onProgress: (Long) -> Unit,
    ): NodeCarryEngine.AWGSteps {
        val current = installed ?: return NodeCarryEngine.AWGSteps(noBridge, noBridge)
        val bridge = current.calls
        val credential = current.credential()
        val index = interfaceIndex() ?: return NodeCarryEngine.AWGSteps(noRoad, noRoad)
        val params = params(server, index) ?: return NodeCarryEngine.AWGSteps(noParams, noParams)

        val (answer, waited) = call("awgHandshake(server:timeout:onProgress:)", bridge, onProgress) { bridge.awgHandshake(params, credential.privateKeyBase64, millis(timeout), it) }
        val handshake = NodeCarryBridgeResult.queued(decode(answer), waited)

        // Only a handshake was asked, so the carry is either not asked, the same verdict,
        // or without a session to run on.
        return when (handshake.state) {
            NodeCarryState.Ok -> NodeCarryEngine.AWGSteps(
                handshake,
                NodeCarryStepResult.notMeasured("not asked", "only the handshake was asked of this session"),
            )
            NodeCarryState.Ours, NodeCarryState.NotMeasured ->
                NodeCarryEngine.AWGSteps(handshake, handshake)
            else -> NodeCarryEngine.AWGSteps(
                handshake,
                NodeCarryStepResult.notMeasured("—", "no session to carry it"),
            )
        }
    }

    override suspend fun camouflage(
        server: Server,
        names: Map<String, String>,
        timeout: Duration,
    ): NodeCarryStepResult {
        val bridge = installed?.calls ?: return noBridge
        val index = interfaceIndex() ?: return noRoad

        // Where there is a cover name, the bridge aims at the address this device resolved
        // for it; a cover name that did not resolve is reported rather than probed.
        val camoIP = coverName(server)?.let { cover ->
            names[cover]
                ?: return NodeCarryStepResult.ours("no name", "$cover did not resolve on this device")
        }
        // With no cover name camoIP is null and camo_ip is left out of the params.
        val params = params(server, index, camoIP = camoIP) ?: return noParams

        val (answer, waited) = call("camouflage(server:names:timeout:)", bridge, {}) { bridge.camouflage(params, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer), waited)
    }

    override suspend fun pmtu(
        server: Server,
        handshake: Duration,
        timeout: Duration,
    ): NodeCarryStepResult {
        val current = installed ?: return noBridge
        val bridge = current.calls
        val credential = current.credential()
        val index = interfaceIndex() ?: return noRoad
        val params = params(server, index) ?: return noParams

        val (answer, waited) = call("pmtu(server:handshake:timeout:)", bridge, {}) { bridge.pmtu(params, credential.privateKeyBase64, millis(handshake), millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer), waited)
    }

    // These take params already serialized to JSON and hand them to the bridge as they are.
    suspend fun realityAuth(paramsJSON: String, timeout: Duration): NodeCarryStepResult {
        // No interface is looked up here, so these calls never answer with noRoad.
        val bridge = installed?.calls ?: return noBridge
        val (answer, waited) = call("realityAuth(paramsJSON:timeout:)", bridge, {}) { bridge.realityAuth(paramsJSON, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer), waited)
    }

    suspend fun vlessCarry(paramsJSON: String, url: String, wantBytes: Long, timeout: Duration, onProgress: (Long) -> Unit): NodeCarryStepResult {
        val bridge = installed?.calls ?: return noBridge
        val (answer, waited) = call("vlessCarry(paramsJSON:url:wantBytes:timeout:onProgress:)", bridge, onProgress) { bridge.vlessCarry(paramsJSON, url, wantBytes, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer, wantBytes), waited)
    }

    suspend fun xhttpAuth(paramsJSON: String, timeout: Duration): NodeCarryStepResult {
        val bridge = installed?.calls ?: return noBridge
        val (answer, waited) = call("xhttpAuth(paramsJSON:timeout:)", bridge, {}) { bridge.xhttpAuth(paramsJSON, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer), waited)
    }

    suspend fun xhttpCarry(paramsJSON: String, url: String, wantBytes: Long, timeout: Duration, onProgress: (Long) -> Unit): NodeCarryStepResult {
        val bridge = installed?.calls ?: return noBridge
        val (answer, waited) = call("xhttpCarry(paramsJSON:url:wantBytes:timeout:onProgress:)", bridge, onProgress) { bridge.xhttpCarry(paramsJSON, url, wantBytes, millis(timeout), it) }
        return NodeCarryBridgeResult.queued(decode(answer, wantBytes), waited)
    }

    /**
     * wanted is null for steps that carry no bytes.
     */
    private fun decode(json: String, wanted: Long? = null): NodeCarryStepResult {
        val result = NodeCarryBridgeResult.decode(json) ?: return NodeCarryBridgeResult.unreadable(json)

        return result.step(wanted)
    }

    /** A step the bridge was never asked: the node could not be described to it. */
    private val noParams: NodeCarryStepResult get() = NodeCarryStepResult.ours("no params", "this node could not be described to the bridge")

    private val noBridge: NodeCarryStepResult get() = NodeCarryStepResult.notMeasured("bridge", "this process has no probe bridge installed")

    private val noRoad: NodeCarryStepResult get() = NodeCarryStepResult.noRoad

    /**
     * The node's own description as JSON, with what only this process knows laid over it:
     * the interface a probe has to leave through and the credential that names this client
     * to the node. The optional fields are added only when given.
     */
    fun params(
        server: Server,
        ifIndex: Int,
        targetIP: String? = null,
        camoIP: String? = null,
        mtu: Long? = null,
        expectedHost: String? = null,
        hostHeader: String? = null,
    ): String? {
        // Without an install there is no credential to lay over, so no params.
        val credential = installed?.credential?.invoke() ?: return null
        val element = try {
            // A server that does not encode to a JSON object gives null, which callers report as
            // noParams.
            coreJson.encodeToJsonElement(Server.serializer(), server) as? JsonObject
        } catch (e: SerializationException) {
            null
        } ?: return null

        // The added keys overwrite any same-named field in the server's own encoding.
        val fields = LinkedHashMap<String, JsonElement>(element)
        fields["if_index"] = JsonPrimitive(ifIndex)
        fields["my_proxy_uuid"] = JsonPrimitive(credential.proxyUUID)
        fields["my_tunnel_ip"] = JsonPrimitive(credential.tunnelIP)
        targetIP?.let { fields["target_ip"] = JsonPrimitive(it) }
        camoIP?.let { fields["camo_ip"] = JsonPrimitive(it) }
        mtu?.let { fields["mtu"] = JsonPrimitive(it) }
        expectedHost?.let { fields["expected_host"] = JsonPrimitive(it) }
        hostHeader?.let { fields["host_header"] = JsonPrimitive(it) }
        return JsonObject(fields).toString()
    }

    /**
     * One bridge call from begin to end. A handle of zero means the bridge gave none: then
     * nothing is polled, cancelled or ended.
     */
    private class Run(private val calls: ProbeCalls, onProgress: (Long) -> Unit) {

        /**
         * begin is called while the Run is built, before a thread is sought; a handle of 0 turns
         * every later step into a no-op.
         */
        val handle: Long = calls.begin()

        private var poller: Job? = null

        init {
            if (handle != 0L) {
                val progress = calls.progress
                // Polling runs in pollers, not the caller's scope, so a cancelled caller does not
                // stop it; only end does. The first read comes after one pollEvery, so a call
                // shorter than 100 ms reports no progress, and onProgress runs on a Default
                // thread.
                poller = pollers.launch {
                    while (isActive) {
                        delay(pollEvery)
                        onProgress(progress(handle))
                    }
                }
            }
        }

        fun cancel() {
            if (handle == 0L) return
            calls.cancel(handle)
        }

        fun end() {
            // The poller is cancelled before the handle is ended.
            poller?.cancel()
            poller = null
            if (handle == 0L) return
            calls.end(handle)
        }
    }
}
