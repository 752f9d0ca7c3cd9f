package com.valsalia.android.tunnel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

/**
 * The app's standing lane to the tunnel's measurement service: bound lazily on the first
 * question and kept until [close], rebinding only when the lane is gone.
 */
class TunnelMeasureClient internal constructor(
    private val newBinding: () -> Binding,
    private val nowMs: () -> Long,
) : AutoCloseable {

    private val lock = Any()
    private var line: Line? = null
    private var binds = 0
    private var boundAt = 0L
    private var closed = false

    /** Process-wide, increasing id of the link last brought up. */
    @Volatile
    var link: Int = 0
        private set

    /** Bindings made so far, failed binds included. */
    internal val bindings: Int
        get() = synchronized(lock) { binds }

    /** Only the application context is kept. */
    constructor(context: Context, looper: Looper = Looper.getMainLooper()) : this(
        newBinding = { ServiceBinding(context.applicationContext, looper) },
        nowMs = SystemClock::elapsedRealtime,
    )

    /**
     * Binds the lane if it is not bound yet. False when closed or when the service would
     * not bind; the next call binds again by itself.
     */
    fun open(): Boolean = synchronized(lock) {
        // An existing line, even a dead one, is reported as it stands. Only the ask path in
        // current() binds again.
        if (closed) return false
        (line ?: bindLocked()).bound
    }

    /** Asks for the engine's current session facts. */
    suspend fun session(): MeasureAnswer<MeasureSessionFacts> =
        ask(
            what = TunnelMessenger.MSG_MEASURE_SESSION,
            arg = 0,
            question = MeasureQuestion.Session,
            timeoutMs = SESSION_TIMEOUT_MS,
        ).typed(ANY_SESSION)

    /**
     * A [session] other than [ANY_SESSION] refuses, as stale, an answer measured in another
     * session.
     */
    suspend fun fetch(
        target: MeasureTarget,
        session: Long = ANY_SESSION,
    ): MeasureAnswer<TunnelFetchResult> {
        // Witness targets get 10 000 ms and others 11 000 ms, so the wait is 14 000 or 15 000 ms
        // with the margin.
        val bound = if (target is MeasureTarget.Witness) MeasureDesk.WITNESS_FETCH_MS else MeasureDesk.SITE_FETCH_MS
        return ask(
            what = TunnelMessenger.MSG_MEASURE_FETCH,
            arg = if (target is MeasureTarget.Witness) TunnelMessenger.FETCH_WITNESS else TunnelMessenger.FETCH_SITE,
            question = MeasureQuestion.Fetch(target, session),
            timeoutMs = bound + ASK_MARGIN_MS,
        ).typed(session)
    }

    suspend fun lookup(
        name: String,
        session: Long = ANY_SESSION,
    ): MeasureAnswer<TunnelLookupResult> =
        ask(
            what = TunnelMessenger.MSG_MEASURE_LOOKUP,
            arg = 0,
            question = MeasureQuestion.Lookup(name, session),
            timeoutMs = MeasureDesk.LOOKUP_MS + ASK_MARGIN_MS,
        ).typed(session)

    /**
     * [session] is the id the caller holds: an answer from another session is refused as
     * [MeasureRefusal.Stale]. [onStarted] is handed to the ask as its sent callback.
     */
    suspend fun transfer(
        direction: TransferDirection,
        url: String,
        streams: Int,
        budgetBytes: Long,
        timeoutMs: Long,
        session: Long = ANY_SESSION,
        onStarted: (Int) -> Unit = {},
    ): MeasureAnswer<TransferResult> {
        // The wait is written against the clamped deadline.
        val bounded = timeoutMs.coerceIn(0, MeasureDesk.TRANSFER_MAX_MS)
        // A 50 000 ms request clamps to 35 000 ms, giving a wait of 49 000 ms. A negative one
        // clamps to 0, giving 14 000 ms. The question still carries the caller's timeoutMs.
        return ask(
            what = TunnelMessenger.MSG_MEASURE_TRANSFER,
            arg = 0,
            question = MeasureQuestion.Transfer(direction, url, streams, budgetBytes, timeoutMs, session),
            timeoutMs = bounded + 10_000L + ASK_MARGIN_MS,
            onSent = onStarted,
        ).typed(session)
    }

    suspend fun progress(
        transferId: Int,
        session: Long = ANY_SESSION,
    ): MeasureAnswer<TransferProgress> =
        ask(
            what = TunnelMessenger.MSG_MEASURE_PROGRESS,
            arg = 0,
            question = MeasureQuestion.Progress(transferId, session),
            timeoutMs = 5_000L,
        ).typed(session)

    suspend fun ping(
        url: String,
        count: Int,
        spacingMs: Long,
        session: Long = ANY_SESSION,
    ): MeasureAnswer<PingResult> {
        // The wait is the engine's ping bound plus 10 000 ms plus the margin.
        val bounded = MeasureDesk.pingTimeoutMs(count, spacingMs)
        return ask(
            what = TunnelMessenger.MSG_MEASURE_PING,
            arg = 0,
            question = MeasureQuestion.Ping(url, count, spacingMs, session),
            timeoutMs = bounded + 10_000L + ASK_MARGIN_MS,
        ).typed(session)
    }

    /** Calls off one transfer on the current lane, if there is one. */
    fun stopTransfer(transferId: Int) {
        // The line is read under the lock and used outside it, so this may reach a lane that is
        // closing.
        val down = synchronized(lock) { line }
        down?.asks?.callOff(transferId)
    }

    /** Cancels every live ask at once. */
    fun stopNow() {
        val down = synchronized(lock) { line }
        down?.asks?.cancelAll()
    }

    /** Idempotent. Closes the lane and makes no new calls after it. */
    override fun close() {
        // The line is taken under the lock but shut outside it. A second close finds no line and
        // does nothing.
        val down = synchronized(lock) {
            closed = true
            line.also { line = null }
        }
        down?.let {
            it.asks.close()
            if (it.bound) it.binding.close()
        }
    }

    private suspend fun ask(
        what: Int,
        arg: Int,
        question: MeasureQuestion,
        timeoutMs: Long,
        onSent: ((Int) -> Unit)? = null,
    ): MeasureAnswer<*> {
        // After close, every ask is refused as Closed without binding.
        val asks = current() ?: return MeasureAnswer.Refused(MeasureRefusal.Closed)
        return asks.ask(what, arg, question, timeoutMs, onSent)
    }

    private fun current(): MeasureAsks? = synchronized(lock) {
        // The lock is held across any rebind, so concurrent asks share one new line.
        if (closed) return null
        line?.asks?.let { asks ->
            if (!asks.isGone) return@synchronized asks
            // Inside the rebind window the dead lane is kept, so a lane that dies on every
            // open does not turn each ask into a fresh bind.
            if (nowMs() - boundAt < REBIND_MS) return@synchronized asks
            // The binding is closed only if it actually bound.
            asks.close()
            line?.let { if (it.bound) it.binding.close() }
        }
        bindLocked().asks
    }

    private fun bindLocked(): Line {
        // The rebind window counts from this attempt, failed binds included.
        boundAt = nowMs()
        binds++
        val asks = MeasureAsks()
        val binding = newBinding()
        // The up callback takes a new process-wide link id before handing over the sender. An
        // answer with no waiting ask is dropped, and a fetch body in it is zeroed.
        val bound = binding.open(
            { sender -> link = LINKS.incrementAndGet(); asks.up(sender) },
            asks::down,
            asks::gone,
            { id, answer -> if (!asks.answered(id, answer)) answer.dropped() },
        )
        // A failed bind still leaves a line, marked gone, so asks refuse until the rebind window
        // passes rather than binding on every call.
        if (!bound) {
            Log.w(TAG, "the tunnel's service would not bind for the measurements")
            asks.gone()
        }
        return Line(binding, asks, bound).also { line = it }
    }

    private fun MeasureAnswer<*>.dropped() {
        (this as? MeasureAnswer.Measured<*>)?.result?.let { result ->
            if (result is TunnelFetchResult) result.body?.fill(0)
        }
    }

    private inline fun <reified T> MeasureAnswer<*>.typed(session: Long): MeasureAnswer<T> =
        when (this) {
            is MeasureAnswer.Refused -> this
            is MeasureAnswer.Measured -> when {
                // An answer of the wrong result type is refused as Failed but keeps the session it
                // was measured in.
                result !is T -> MeasureAnswer.Refused(MeasureRefusal.Failed, session = this.session)
                // Only a given session is checked; ANY_SESSION leaves the answer ungated.
                session != ANY_SESSION && this.session != session -> {
                    // A stale fetch body is zeroed before the refusal, so its bytes do not outlive
                    // the refused answer.
                    dropped()
                    MeasureAnswer.Refused(MeasureRefusal.Stale, session = this.session)
                }
                else -> this as MeasureAnswer<T>
            }
        }

    /** How a lane reaches the measurement service. */
    internal interface Binding {
        fun close()

        fun open(
            up: (MeasureAsks.Sender) -> Unit,
            down: () -> Unit,
            gone: () -> Unit,
            answered: (Int, MeasureAnswer<*>) -> Unit,
        ): Boolean
    }

    private class Line(val binding: Binding, val asks: MeasureAsks, val bound: Boolean)

    /** Binds the tunnel's service; the replies land on [looper]. */
    internal class ServiceBinding(
        context: Context,
        private val looper: Looper,
    ) : Binding {

        private val service = TunnelTrafficClient.ServiceBinding(context)

        override fun open(
            up: (MeasureAsks.Sender) -> Unit,
            down: () -> Unit,
            gone: () -> Unit,
            answered: (Int, MeasureAnswer<*>) -> Unit,
        ): Boolean {
            val incoming = incoming(looper, answered)
            return service.open({ peer -> up(sender(peer, incoming)) }, down, gone)
        }

        override fun close() {
            service.close()
        }
    }

    companion object {
        /** The margin an ask's timeout carries over the engine's own bound. */
        const val ASK_MARGIN_MS = 4_000L

        /** A session of 0 leaves a call ungated: the answer's session is not checked. */
        const val ANY_SESSION = 0L

        /** After a dead lane, the next ask waits at least this long before it binds again. */
        const val REBIND_MS = 1_000L

        /** How long a session question waits for its answer. */
        const val SESSION_TIMEOUT_MS = 5_000L

        private const val TAG = "ValsaLiaTunnel"

        /**
         * Shared by every client, so link ids keep rising across instances.
         */
        private val LINKS = AtomicInteger()

        private fun incoming(looper: Looper, answered: (Int, MeasureAnswer<*>) -> Unit) =
            Messenger(Handler(looper) { message ->
                TunnelMessenger.measureReplyOf(message)?.let { (id, answer) ->
                    answered(id, answer)
                }
                // Every message is treated as handled, including ones that are not measure
                // replies.
                true
            })

        /**
         * Setting replyTo makes the service answer on this lane's incoming messenger and looper.
         */
        private fun sender(peer: android.os.Messenger, incoming: android.os.Messenger) =
            MeasureAsks.Sender { what, timeout, id, question ->
                peer.send(TunnelMessenger.measureQuestion(what, timeout, id, question)
                    .apply { replyTo = incoming })
            }

        /** A lane over the given messenger, opened at once. */
        internal fun over(peer: android.os.Messenger, looper: Looper): TunnelMeasureClient {
            val lane = TunnelMeasureClient(
                newBinding = { FixedBinding(peer, looper) },
                nowMs = SystemClock::elapsedRealtime,
            )
            // A FixedBinding always reports bound, so this lane is live on return.
            lane.open()
            return lane
        }
    }

    private class FixedBinding(
        private val peer: android.os.Messenger,
        private val looper: Looper,
    ) : Binding {
        override fun open(
            up: (MeasureAsks.Sender) -> Unit,
            down: () -> Unit,
            gone: () -> Unit,
            answered: (Int, MeasureAnswer<*>) -> Unit,
        ): Boolean {
            // The sender is handed up before open returns, so the lane is up as soon as it binds.
            up(sender(peer, incoming(looper, answered)))
            return true
        }

        /**
         * The peer is not owned here, so there is nothing to release.
         */
        override fun close() = Unit
    }
}
