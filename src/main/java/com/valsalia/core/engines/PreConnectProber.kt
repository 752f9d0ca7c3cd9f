package com.valsalia.core.engines

import com.valsalia.core.logic.PingKnock
import com.valsalia.core.models.Server
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.net.SocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Probes the federation's servers over TCP on a fixed cadence and reports
 * per-server reach results, batched results, connect/handshake timings and a
 * one-line summary per round. Servers with a ping key (and no relay leg) are
 * additionally knocked over HTTP; a verified reply is a ping-key proof.
 */
class PreConnectProber(
    private val servers: () -> List<Server>,
    /** Factory for the probe sockets. */
    private val socketFactory: SocketFactory = SocketFactory.getDefault(),
    private val interval: Duration = 60.seconds,
    /** Per-server cap on one probe. */
    private val timeout: Duration = 3.seconds,
    /** Minimum spacing between [onResults] batches within a round. */
    private val coalesce: Duration = 250.milliseconds,
    /** TCP port probed. */
    private val port: Int = 80,
    /**
     * Best-effort handshake milliseconds on a freshly-connected [Socket], or
     * null when no handshake was made. A negative figure counts as none.
     */
    private val handshakeMs: (Socket) -> Int? = { null },
) {

    /**
     * One probe result for a federation server, at instant [at]. [latencyMs]
     * is only set when [ok].
     */
    data class Result(val serverID: Long, val latencyMs: Int?, val ok: Boolean, val at: Instant)

    /**
     * One server's probe verdict. [proved] marks a verified ping-key proof.
     * [handshakeMs] is a connect figure held back until the round knows whether
     * any proof arrived (see [vouched]).
     */
    internal data class Probed(val result: Result, val proved: Boolean, val handshakeMs: Int?)

    /**
     * Called with the server id, the connect milliseconds and the handshake
     * figure (if any) once a TCP connect completes. Exceptions it throws are
     * ignored.
     */
    @Volatile
    var onHandshake: ((Long, Int, Int?) -> Unit)? = null

    /** Called for each result as it lands. */
    @Volatile
    var onResult: ((Result) -> Unit)? = null

    /** Batches of results, at most one per [coalesce] window, plus a final flush per round. */
    @Volatile
    var onResults: ((List<Result>) -> Unit)? = null

    /** The round's summary line (see [roundLine]), once per round. */
    @Volatile
    var onRound: ((String) -> Unit)? = null

    /** The cadence loop; non-null while started. */
    private var job: Job? = null
    /** Guards [job] against a concurrent [start]/[stop] interleaving. */
    private val jobLock = Any()

    /** When the last round that completed normally ended; null until one has. */
    private var lastMeasuredRoundEnded: Instant? = null

    /** True while a round owns the prober. */
    private var roundInFlight = false

    /** Guards [roundInFlight] and [lastMeasuredRoundEnded]. */
    private val roundLock = Any()

    /**
     * Runs a round right away and then every [interval], in [scope]. A second
     * call while already started is a no-op.
     */
    fun start(scope: CoroutineScope) {
        synchronized(jobLock) {
            // stop() clears job, so start may be called again afterwards.
            if (job != null) return
            job = scope.launch {
                // A tick that finds a round already in flight returns false and simply waits for
                // the next interval.
                while (isActive) {
                    tickAll()
                    delay(interval)
                }
            }
        }
    }

    /** Stop probing (idempotent). */
    fun stop() = synchronized(jobLock) {
        job?.cancel()
        job = null
    }

    /**
     * Claims the prober iff no round is in flight and, for a positive
     * [unlessMeasuredWithin], no completed round ended inside that window.
     *
     * @return true with [roundInFlight] set when the caller owns the round.
     */
    private fun beginRound(unlessMeasuredWithin: Duration): Boolean = synchronized(roundLock) {
        if (roundInFlight) return false
        if (unlessMeasuredWithin > Duration.ZERO) {
            // With last = 10 s ago and a 30 s window, the round is skipped.
            lastMeasuredRoundEnded?.let { last ->
                if (java.time.Duration.between(last, Instant.now()).toMillis() <
                    unlessMeasuredWithin.inWholeMilliseconds
                ) return false
            }
        }
        roundInFlight = true
        true
    }

    /** Releases the prober and, when [measured], stamps the round's end. */
    private fun endRound(measured: Boolean) = synchronized(roundLock) {
        roundInFlight = false
        if (measured) lastMeasuredRoundEnded = Instant.now()
    }

    /**
     * Probes every eligible server concurrently and delivers each result,
     * unless another round is in flight or, for a positive
     * [unlessMeasuredWithin], a completed round ended within that window.
     *
     * @return whether a round owned the prober and ran.
     */
    suspend fun tickAll(unlessMeasuredWithin: Duration = Duration.ZERO): Boolean {
        if (!beginRound(unlessMeasuredWithin)) return false
        var measured = false
        try {
            runRound()
            measured = true
        } finally {
            // The claim is released even on cancellation or failure. Only a round that finished
            // normally stamps an end time, so an aborted round never suppresses the next one.
            endRound(measured)
        }
        return true
    }

    /** The round body ([tickAll]'s claim-protected interior). */
    private suspend fun runRound() {
        // Only servers that are pingable or carry a relay leg are probed.
        val snapshot = servers().filter { it.pingable || it.relayLegMs != null }
        val started = Instant.now()
        val nameByID = LinkedHashMap<Long, String>()
        // With duplicate ids, the first name wins.
        for (server in snapshot) nameByID.putIfAbsent(server.id, server.name)

        val handshakes = Handshakes()
        val latencies = mutableListOf<Int>()
        val unanswered = mutableListOf<Unanswered>()
        var handedOver = started
        var pending = mutableListOf<Result>()
        // Probes carrying a handshake figure, held until the round knows whether any proof arrived.
        val held = mutableListOf<Probed>()
        var roundProved = false

        fun land(result: Result) {
            onResult?.invoke(result)
            pending.add(result)
            // Coalescing is checked only when a result lands. With a 250 ms window and results at
            // 100, 200 and 300 ms, the first two wait and all three go out at 300 ms. handedOver
            // starts at the round start.
            if (java.time.Duration.between(handedOver, Instant.now()).toMillis() >=
                coalesce.inWholeMilliseconds && pending.isNotEmpty()
            ) {
                onResults?.invoke(pending.toList())
                pending = mutableListOf()
                handedOver = Instant.now()
            }
            val ms = result.latencyMs
            if (result.ok && ms != null) {
                latencies.add(ms)
            } else {
                // Every result that is not ok, or has no latency, is listed as unanswered.
                unanswered.add(
                    Unanswered(
                        nameByID[result.serverID] ?: "#${result.serverID}",
                        handshook = handshakes.contains(result.serverID),
                    ),
                )
            }
        }

        coroutineScope {
            // Capacity matches the producer count so no send ever suspends; it is at least 1 so an
            // empty snapshot doesn't get a rendezvous channel.
            val channel = Channel<Probed>(maxOf(1, snapshot.size))
            // Results are consumed in completion order; the joiner closes the
            // channel once every probe has finished.
            val producers = snapshot.map { server ->
                launch { channel.send(probe(server, handshakes)) }
            }
            // Without this joiner the for loop below would never end.
            launch {
                producers.joinAll()
                channel.close()
            }
            // Results are consumed only on this coroutine, so land() and the lists it fills are
            // never touched concurrently.
            for (probed in channel) {
                if (probed.proved) roundProved = true
                // Held probes are landed only after every probe finishes, because whether any
                // proof arrived isn't known until then.
                if (probed.handshakeMs != null) held.add(probed)
                else land(probed.result)
            }
        }
        val byHandshake = mutableListOf<String>()
        // Held results land last, so they usually end up in the final flush.
        for (result in vouched(held, roundProved)) {
            if (result.ok) byHandshake.add(nameByID[result.serverID] ?: "#${result.serverID}")
            land(result)
        }
        // Flushes whatever the coalescing window left behind; skipped when nothing is pending.
        if (pending.isNotEmpty()) onResults?.invoke(pending.toList())
        val elapsed = java.time.Duration.between(started, Instant.now()).toMillis() / 1000.0
        onRound?.invoke(
            roundLine(
                measured = latencies,
                unanswered = unanswered,
                byHandshake = byHandshake,
                seconds = elapsed,
            ),
        )
    }

    /**
     * Probes one server: a TCP connect, then, for a server with a ping key and
     * no relay leg, an HTTP knock whose reply may prove the key.
     */
    private suspend fun probe(
        server: Server,
        handshakes: Handshakes,
    ): Probed {
        val host = host(server.endpoint)
        // A port outside the TCP range can't be dialled.
        if (port !in 0..65535) return probePlain(server, null, ok = false)
        // Only literal addresses are dialled; anything else fails plainly.
        val address = RawReach.literalAddress(host) ?: return probePlain(server, null, ok = false)
        val knockable = server.relayLegMs == null && !server.pingKey.isNullOrEmpty()
        // Filled in as the exchange runs, so a timed-out knock still reports what it saw.
        val facts = KnockFacts()
        // withTimeoutOrNull degrades this one probe to null instead of throwing.
        val awaited = withTimeoutOrNull(timeout) {
            withContext(Dispatchers.IO) {
                // A failure caused by cancellation is rethrown rather than reported as a failed
                // connect.
                val socket = try { socketFactory.createSocket() } catch (e: CancellationException) { throw e } catch (_: Exception) { coroutineContext.ensureActive(); return@withContext null }
                // Closes the socket once this coroutine is cancelled, unblocking a
                // pending connect or read. Started undispatched so it is in place
                // before any blocking call.
                val closer = launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        awaitCancellation()
                    } finally {
                        closeQuietly(socket)
                    }
                }
                try {
                    // Timed on a monotonic clock.
                    val started = TimeSource.Monotonic.markNow()
                    try {
                        // Socket.connect treats 0 as no timeout, so a sub-millisecond timeout is
                        // clamped to 1; 3 seconds gives 3000.
                        socket.connect(InetSocketAddress(address, port), timeout.inWholeMilliseconds.coerceIn(1, Int.MAX_VALUE.toLong()).toInt())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        // Closing the socket on cancellation makes connect throw. ensureActive
                        // turns that case back into cancellation, so only a real connect failure
                        // returns null.
                        coroutineContext.ensureActive()
                        return@withContext null
                    }
                    val connectMs = RawReach.elapsed(started)
                    // A throwing or negative handshake figure falls back to the raw connect time.
                    val hsMs = try { handshakeMs(socket)?.takeIf { it >= 0 } } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
                    // A throwing observer must not end the probe.
                    try {
                        // Fires once per completed connect, before any knock, whatever the probe's
                        // outcome.
                        onHandshake?.invoke(server.id, connectMs, hsMs)
                    } catch (_: Exception) {
                    }
                    // Noted before the knock so a later failure for this server shows as "·tcp" in
                    // the round line.
                    handshakes.note(server.id); facts.shookHands()
                    // The handshake figure when one was timed, else the raw connect.
                    val figure = hsMs ?: connectMs
                    if (!knockable) {
                        // A relay server adds its relay leg to the figure.
                        return@withContext probePlain(server, figure + (server.relayLegMs?.toInt() ?: 0), ok = true)
                    }
                    // With no challenge for this host and key, the connect alone counts as an ok
                    // result.
                    val challenge = PingKnock.challenge(host, server.pingKey) ?: run { return@withContext probePlain(server, figure, ok = true) }
                    // Stored before the write so a knock that times out or fails afterwards still
                    // carries the connect figure.
                    facts.measured(figure)
                    try {
                        socket.getOutputStream().apply { write(PingKnock.httpRequest(challenge, host)); flush() }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        coroutineContext.ensureActive()
                        return@withContext null
                    }
                    // Read until a reply body parses, the stream ends or 8 KiB arrived.
                    val response = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    val input = socket.getInputStream()
                    while (true) {
                        coroutineContext.ensureActive()
                        // A read error counts as end of stream. It is checked for cancellation
                        // first, because the closer closing the socket also lands here.
                        val n = try { input.read(buffer) } catch (e: CancellationException) { throw e } catch (_: Exception) { coroutineContext.ensureActive(); -1 }
                        if (n < 0) return@withContext probeKnocked(facts, server, proof = false)
                        if (n > 0) { response.write(buffer, 0, n); facts.heardSomething() }
                        // The whole accumulated reply is re-parsed after every read, since a body
                        // may span several reads.
                        val body = PingKnock.body(response.toByteArray())
                        if (body != null) {
                            val proof = PingKnock.isProof(body, server.pingKey, challenge.nonce)
                            return@withContext probeKnocked(facts, server, proof)
                        }
                        // With a 4096-byte buffer, this cap is reached after two full reads.
                        if (response.size() >= 8192) return@withContext probeKnocked(facts, server, proof = false)
                    }
                    // Only there so the block type-checks; every path in the loop returns.
                    @Suppress("UNREACHABLE_CODE")
                    null
                } finally {
                    // The closer also closes the socket when cancelled; closing twice has no
                    // effect.
                    closer.cancel()
                    closeQuietly(socket)
                }
            }
        }
        // A null here means timeout, a failed connect or a failed write. A knockable server is
        // still judged from what facts recorded, so a handshake that heard nothing can still be
        // held for vouched(); any other server is a plain failure.
        return awaited ?: if (knockable) probeKnocked(facts, server, proof = false)
        else probePlain(server, null, ok = false)
    }

    /** A plain connect result (never a proof). */
    private fun probePlain(server: Server, latencyMs: Int?, ok: Boolean): Probed =
        Probed(Result(server.id, latencyMs, ok, Instant.now()), proved = false, handshakeMs = null)

    /** The knock outcome from one consistent snapshot of [facts]. */
    private fun probeKnocked(facts: KnockFacts, server: Server, proof: Boolean): Probed {
        val (handshook, figure, heard) = facts.snapshot()
        return keyedOutcome(server.id, handshook, figure, heard, proof, Instant.now())
    }

    private fun closeQuietly(socket: Socket) {
        try {
            socket.close()
        } catch (_: IOException) {
        }
    }

    /** What one knock saw, recorded under a lock as the exchange runs. */
    private class KnockFacts {
        private val lock = Any()
        private var figure: Int? = null

        /** The TCP connect completed. */
        private var handshook = false

        /** At least one byte of reply arrived. */
        private var heard = false

        private fun <T> underLock(block: () -> T): T = synchronized(lock, block)

        fun shookHands() = underLock { handshook = true }

        /** Records the connect figure measured before the knock. */
        fun measured(ms: Int?) = underLock { figure = ms }

        fun heardSomething() = underLock { heard = true }

        /** One locked read of all three facts. */
        fun snapshot(): Triple<Boolean, Int?, Boolean> = underLock { Triple(handshook, figure, heard) }
    }

    /** Thread-safe set of server ids whose TCP connect completed this round. */
    private class Handshakes {
        private val lock = Any()
        private val ids = mutableSetOf<Long>()

        /** Records [id]; true if it was new. */
        fun note(id: Long): Boolean = synchronized(lock) { ids.add(id) }

        /** Whether [id] was recorded. */
        fun contains(id: Long): Boolean = synchronized(lock) { id in ids }
    }

    /** One unanswered server for the round line. */
    internal data class Unanswered(val name: String, val handshook: Boolean)

    companion object {
        /** The host prefix of the fleet's node names, dropped in the round line. */
        private const val fleetPrefix = "valsalia-node-"

        /**
         * The verdict of a knock: a verified [proof] is an ok result carrying
         * [figure]; a completed handshake that heard nothing keeps its [figure]
         * for [vouched]; anything else is a failed result.
         */
        internal fun keyedOutcome(
            serverID: Long,
            handshook: Boolean,
            figure: Int?,
            heard: Boolean,
            proof: Boolean,
            at: Instant,
        ): Probed {
            // A proof yields an ok result that carries the figure (null if none was measured). A
            // handshake with a figure but no reply byte is held for vouching. Anything else fails.
            if (proof) return Probed(Result(serverID, figure, ok = true, at = at), proved = true, handshakeMs = null)
            val result = Result(serverID, null, ok = false, at = at)
            if (handshook && !heard && figure != null) return Probed(result, proved = false, handshakeMs = figure)
            return Probed(result, proved = false, handshakeMs = null)
        }

        /**
         * When the round saw a proof, each held handshake figure becomes an ok
         * result; otherwise the raw results stand.
         */
        internal fun vouched(held: List<Probed>, roundProved: Boolean): List<Result> =
            held.map { p ->
                val h = p.handshakeMs
                // Example: a held figure of 42 becomes ok with latency 42 when any server in the
                // round proved its key. Otherwise the failed result stands.
                if (roundProved && h != null) Result(p.result.serverID, h, ok = true, at = p.result.at) else p.result
            }

        /** "valsalia-node-pm7" → "pm7", for the round line. */
        private fun shortName(name: String): String =
            if (name.startsWith(fleetPrefix)) name.drop(fleetPrefix.length) else name

        /** [seconds] rendered to one decimal. */
        private fun oneDecimal(seconds: Double): String =
            BigDecimal(seconds).setScale(1, RoundingMode.HALF_EVEN).toPlainString()

        /**
         * The round's summary: node count, span, the measured figures'
         * min/median/max, and the names of servers counted by handshake and of
         * those that gave no answer.
         */
        internal fun roundLine(measured: List<Int>, unanswered: List<Unanswered>, byHandshake: List<String> = emptyList(), seconds: Double): String {
            // nodes counts only unanswered servers; total adds the measured ones back.
            val nodes = unanswered.size
            val span = oneDecimal(seconds)
            // With nothing measured, every probed server is unanswered, so nodes is the whole
            // round.
            if (measured.isEmpty()) return "$nodes nodes in ${span}s — none answered"
            // Upper-middle median for an even count.
            val sorted = measured.sorted()
            // Example: [10, 20, 30, 40] gives index 2, so 30.
            val median = sorted[sorted.size / 2]
            val silent = unanswered
                .map { shortName(it.name) to it.handshook }
                .sortedBy { it.first }
                .joinToString(", ") { (name, hs) -> if (hs) "$name·tcp" else name }
            val handshook = byHandshake.map(::shortName).sorted().joinToString(", ")
            val handshakeClause = if (byHandshake.isEmpty()) "" else ", ${byHandshake.size} by handshake: $handshook"
            val silentClause = if (nodes > 0) ", $nodes no answer: $silent" else ""
            val total = measured.size + nodes
            return "$total nodes in ${span}s — ${sorted.first()}/$median/${sorted.last()} ms (min/median/max)${handshakeClause}${silentClause}"
        }

        /** The host part of an "ip:port" / "[v6]:port" endpoint string. */
        fun host(from: String): String {
            if (from.startsWith("[")) {
                val close = from.indexOf(']')
                if (close >= 0) return from.substring(1, close)
            } else {
                val colon = from.lastIndexOf(':')
                if (colon >= 0) return from.substring(0, colon)
            }
            return from
        }
    }
}
