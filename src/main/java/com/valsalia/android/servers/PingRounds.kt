package com.valsalia.android.servers

import android.util.Log
import com.valsalia.core.engines.PreConnectProber
import com.valsalia.core.logic.PingMemory
import com.valsalia.core.models.Server
import java.net.Socket
import java.util.concurrent.CancellationException
import javax.net.SocketFactory
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Keeps the Servers list honestly measured for as long as the list is
 * on screen: a round first, then one every [interval], until the list
 * leaves the screen or the caller's scope ends.
 */
class PingRounds(
    /**
     * The ledger the rounds are written to — `null` measures for the
     * session and forgets at force-stop.
     */
    private val file: PingFile?,
    socketFactory: SocketFactory = SocketFactory.getDefault(),
    /** The calm rate between rounds. */
    private val interval: Duration = INTERVAL,
    timeout: Duration = 3.seconds,
    port: Int = 80,
    coalesce: Duration = 250.milliseconds,
    /**
     * How recent a measurement may be and still stand in the first
     * round of a showing, and in the round [listLanded] asks for.
     */
    private val askGap: Duration = ASK_GAP,
    /** Where a session's rounds run. */
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    /**
     * The measured kernel handshake, behind a seam; the default takes
     * [KernelHandshake.ms].
     */
    handshakeMs: (Socket) -> Int? = { KernelHandshake.ms(it) },
) {
    /** The ledger, seeded from the file the last session left. */
    private val memoryState = MutableStateFlow(
        PingMemory(file?.read() ?: emptyMap())
    )
    val memory: StateFlow<PingMemory> = memoryState

    private var sessionScope: CoroutineScope? = null
    /** The last session to end — the next waits for it to finish. */
    private var ended: Job? = null

    /** Rounds the engine reported in this process — a diagnostic. */
    @Volatile
    var rounds: Int = 0
        private set

    /** A shown list, `null` the rest of the time — read and written under [lock]. */
    private var session: Job? = null
    private val lock = Any()
    /** Serializes ledger writes — a round and a fold can land close together. */
    private val writeLock = Any()

    /** What the engine measured, folded into the memory and saved. */
    internal fun land(results: List<PreConnectProber.Result>) {
        // update may rerun the fold on contention, so the fold stays free of side effects and the
        // file write comes after.
        memoryState.update { m -> results.fold(m) { acc, r -> acc.note(r) } }
        persist()
    }

    /** Writes the last-measured times to [file], if there is one. */
    private fun persist() {
        val f = file ?: return
        // Reading the value inside the lock keeps the file from ending on an older snapshot
        // written after a newer one.
        synchronized(writeLock) { f.write(memoryState.value.lastMeasured) }
    }

    /** Does the measuring; reads the servers from [source]. */
    private val prober = PreConnectProber(
        servers = { source() },
        socketFactory = socketFactory,
        interval = interval,
        timeout = timeout,
        port = port,
        coalesce = coalesce,
        handshakeMs = handshakeMs,
    )

    /** The servers to measure — read whenever a round starts. */
    @Volatile private var source: () -> List<Server> = { emptyList() }

    init {
        // Fields above are all initialized: the engine programs it at construction.
        prober.onResults = ::land
        prober.onRound = { line ->
            rounds++
            Log.i(TAG, "pings: $line")
            persist()
        }
        // The hook is read at each handshake, so setting or clearing it later takes effect; null
        // does nothing.
        prober.onHandshake = { ip, ms, reason -> handshakeDiagnostics?.invoke(ip, ms, reason) }
    }

    /** True while a list is on screen. */
    val shown: Boolean
        get() = synchronized(lock) { session?.isActive == true }

    /**
     * Binds the rounds to [scope] and starts measuring — a round, then
     * one per [interval]. [servers] is read each time, so catalogue and
     * sweep changes show up without the rounds noticing.
     *
     * A call while a session runs only swaps the source. A new session
     * first waits for the last session to finish.
     */
    fun show(scope: CoroutineScope, servers: () -> List<Server>) {
        // Everything below runs under the lock, so a concurrent show or hide never sees source,
        // session and scope half-updated.
        synchronized(lock) {
            source = servers
            // A second show while a session runs returns here, having only swapped the source.
            if (session?.isActive == true) return
            // Read under the lock, so a hide racing with this show either lands in ended before
            // this read or sees this session.
            val draining = ended
            // A child of the caller's scope: the scope ending still
            // cancels it, and [hide] cancels only this session.
            val job = SupervisorJob(scope.coroutineContext[Job])
            // Later context elements win, so this job replaces the caller's and the dispatcher
            // replaces any dispatcher the caller's scope carries.
            val ourScope = CoroutineScope(scope.coroutineContext + job + dispatcher)
            session = job
            sessionScope = ourScope
            ourScope.launch {
                // Waits for the cancelled session, including an in-flight round, to finish, so two
                // sessions never measure at once.
                draining?.join()
                Log.i(TAG, "pings: the list is on screen — a round now, then every ${interval.inWholeSeconds} s")
                // Only the first round lets measurements within [askGap] stand.
                var unlessMeasuredWithin = askGap
                while (isActive) {
                    round(unlessMeasuredWithin)
                    // Every round after the first measures all servers, however recent.
                    unlessMeasuredWithin = Duration.ZERO
                    // Cancellation by hide or the scope lands here or inside the round.
                    delay(interval)
                }
            }
        }
    }

    /** Stops the rounds; the next [show] begins a fresh interval. */
    fun hide() {
        synchronized(lock) {
            val s = session ?: return
            // Cancelling does not wait; the next show joins this job instead.
            s.cancel()
            ended = s
            session = null
            sessionScope = null
        }
        // Logged outside the lock; nothing here needs it.
        Log.i(TAG, "pings: the list left the screen — no more rounds")
    }

    /**
     * The list's rows landed: one round at once in the running session,
     * letting measurements within [askGap] stand.
     */
    fun listLanded() {
        // Null once hidden, so a late landing starts no round. The launched round is a child of
        // the session job, so hide cancels it and the next show waits for it.
        val scope = synchronized(lock) { sessionScope } ?: return
        scope.launch { round(askGap) }
    }

    /** Has the engine measure, unless no server in [source] can be measured. */
    private suspend fun round(unlessMeasuredWithin: Duration) {
        // Nothing pingable and no relay leg means the engine is not called at all.
        if (source().none { it.pingable || it.relayLegMs != null }) return
        // A failed round is logged, not thrown; cancellation still goes through.
        try {
            prober.tickAll(unlessMeasuredWithin)
        } catch (e: CancellationException) {
            // Rethrown so cancellation still stops the loop; the catch below would otherwise
            // swallow it.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "pings: a round threw (${e.javaClass.simpleName})")
        }
    }

    companion object {
        private const val TAG = "ValsaLiaPings"

        /** Two rounds per minute. */
        val INTERVAL: Duration = 30.seconds

        /** How recent a measurement may be and still stand in a showing's first round. */
        val ASK_GAP: Duration = 15.seconds

        /**
         * Diagnostics hook: every handshake the engine reports, forwarded
         * unchanged, on the engine's dispatcher.
         */
        @Volatile
        var handshakeDiagnostics: ((ip: Long, ms: Int?, reason: Int?) -> Unit)? = null
    }
}
