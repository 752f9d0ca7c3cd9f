package com.valsalia.android.ui.speedtest

import com.valsalia.android.tunnel.MeasureAnswer
import com.valsalia.android.tunnel.MeasureDesk
import com.valsalia.android.tunnel.MeasureRefusal
import com.valsalia.android.tunnel.PingResult
import com.valsalia.android.tunnel.TransferDirection
import com.valsalia.android.tunnel.TunnelFailure
import com.valsalia.android.ui.measure.NotMeasured
import com.valsalia.android.ui.measure.TunnelMeasureLine
import com.valsalia.android.ui.measure.Witnessed
import com.valsalia.core.engines.SpeedTestTransport
import com.valsalia.core.models.PublicPlace
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/**
 * A [SpeedTestTransport] that measures through the tunnel agent via [TunnelMeasureLine] instead of
 * opening sockets of its own: pings and transfers are run by the agent and their results read back.
 *
 * Once the road refuses or the session ends, further measurements are skipped.
 */
class TunnelSpeedTestTransport(
    private val line: TunnelMeasureLine,
    private val session: Long,
    private val since: Int = line.epochNow,
    /** Per-transfer deadline; see [timeoutFor]. */
    private val timeoutMs: Long = MeasureDesk.TRANSFER_MAX_MS,
    private val pollMs: Long = POLL_MS,
    private val pause: suspend (Long) -> Unit = { delay(it) },
) : SpeedTestTransport {

    /** The exit, exactly as the agent named it — and `null` until it has named it. */
    @Volatile var exit: PublicPlace? = null
        private set

    /** Why measurement stopped short, when the road itself said no. */
    val notMeasured: MeasureRefusal? get() = roadRefusal.get()

    /** Why measurement stopped short, when the session stopped answering. */
    val interrupted: MeasureRefusal? get() = sessionEnd.get()

    /** The network changed or the session ended under a measurement. */
    val roadMoved: TunnelFailure? get() = roadMove.get()

    /** Whether any phase came back wrong. */
    val missed: Boolean get() = synchronized(misses) { misses.isNotEmpty() }

    /** What moved in each direction, followed by what was missed. */
    val summary: String get() {
        val moved = TransferDirection.entries.mapNotNull { d ->
            movedBy[d]?.let { "${d.word} ${it.bytes} bytes in ${it.ms} ms" }
        }
        // Transfers come first, in TransferDirection order, then misses in the order they were
        // added.
        return (moved + synchronized(misses) { misses.toList() })
            .joinToString(", ").ifEmpty { "nothing moved" }
    }

    /** The finished transfer in [direction], if there was one. */
    fun moved(direction: TransferDirection): Moved? = movedBy[direction]

    /** One finished transfer. */
    data class Moved(val bytes: Long, val ms: Long)

    private val movedBy = ConcurrentHashMap<TransferDirection, Moved>()
    private val misses = Collections.synchronizedList(ArrayList<String>())
    private val roadRefusal = AtomicReference<MeasureRefusal?>(null)
    private val sessionEnd = AtomicReference<MeasureRefusal?>(null)
    private val roadMove = AtomicReference<TunnelFailure?>(null)

    // A road move alone does not end measuring; only a refusal or a session end does.
    private val ended: Boolean get() = roadRefusal.get() != null || sessionEnd.get() != null

    override suspend fun trace(url: HttpUrl): String? {
        if (ended) return null
        // An unknown reason word matches neither enum and is dropped without being recorded.
        // Whatever the reason, an Interrupted answer still returns null below.
        val witnessed = line.witness(session, since)
        if (witnessed is Witnessed.Interrupted) {
            // The agent's reason is a word: it may name a session-ending refusal, a road failure, or both.
            val refusal = MeasureRefusal.entries.firstOrNull { it.name == witnessed.why }
            if (refusal != null && refusal in SESSION_GONE) sessionEnd.compareAndSet(null, refusal)
            cutShort(TunnelFailure.entries.firstOrNull { it.word == witnessed.why })
        }
        val place = (witnessed as? Witnessed.Place)?.place ?: return null
        exit = place
        // exit is still set when the agent gives an empty ip.
        return place.ip.ifEmpty { null }
    }

    override suspend fun pingSeries(host: String, count: Int, spacing: Duration): List<Double?> {
        val url = "https://${if (":" in host) "[$host]" else host}/__down?bytes=0"
        // Spacing is clamped to 0–2 s, and a negative Duration becomes 0.
        val spacingMs = spacing.inWholeMilliseconds.coerceIn(0, 2_000)
        // A negative count would make the ArrayList constructor throw, and with one the loop below
        // returns an empty list.
        val out = ArrayList<Double?>(count.coerceAtLeast(0))
        // Each pass adds exactly one leg of entries, so the loop always ends and returns exactly
        // count entries. For example, 25 probes go out as legs of 10, 10 and 5. Once ended, the
        // remaining legs are filled with nulls without asking the agent.
        while (out.size < count) {
            // Pings go out in legs of at most 10 probes.
            val leg = minOf(10, count - out.size)
            val rtts: List<Double?> = if (ended) emptyList() else when (val answer = try {
                line.ping(url, leg, spacingMs, session, since)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
                throw e
            } catch (e: Exception) {
                misses.add("ping threw (${e.javaClass.simpleName})")
                null
            }) {
                is MeasureAnswer.Measured -> {
                    val result = answer.result
                    cutShort(result.failure)
                    pingMissed(result, leg)?.let { misses.add(it) }
                    result.rttMs
                }
                is MeasureAnswer.Refused -> { refused(answer.why, "ping", stopped = false); emptyList() }
                null -> emptyList()
            }
            // A probe that did not come back counts as lost (null).
            for (i in 0 until leg) out.add(rtts.getOrNull(i))
        }
        return out
    }

    override suspend fun download(url: HttpUrl, streams: Int, budgetBytes: Long,
        onBytes: (Long) -> Unit, shouldStop: (bytes: Long, elapsedSeconds: Double) -> Boolean,
    ) = transfer(TransferDirection.Down, url, streams, budgetBytes, onBytes, shouldStop)

    override suspend fun upload(url: HttpUrl, streams: Int, budgetBytes: Long,
        onBytes: (Long) -> Unit, shouldStop: (bytes: Long, elapsedSeconds: Double) -> Boolean,
    ) = transfer(TransferDirection.Up, url, streams, budgetBytes, onBytes, shouldStop)

    private suspend fun transfer(
        direction: TransferDirection, url: HttpUrl, streams: Int, budgetBytes: Long,
        onBytes: (Long) -> Unit, shouldStop: (Long, Double) -> Boolean,
    ): Long {
        if (ended) return 0
        // NO_ID until line.transfer reports the running transfer's id through its callback, and
        // the poller skips polls until then.
        val id = AtomicInteger(NO_ID)
        val asked = AtomicBoolean(false)
        val answer = coroutineScope {
            // Progress and graceful stop share the poller: it waits for the transfer's id, reports
            // progress, and stops the transfer when the caller says so.
            val poller = launch {
                while (!asked.get()) {
                    pause(pollMs)
                    val handle = id.get()
                    if (handle == NO_ID) continue
                    when (val p = line.progress(handle, session, since)) {
                        is MeasureAnswer.Measured -> if (p.result.known) {
                            // Progress is clamped so the caller never sees more than the budget or
                            // a negative count.
                            val byte = p.result.bytes.coerceIn(0, budgetBytes)
                            onBytes(byte)
                            // compareAndSet makes sure stopTransfer is sent at most once, and it
                            // also ends the polling loop.
                            if (shouldStop(byte, p.result.ms / 1000.0) && asked.compareAndSet(false, true)) {
                                line.stopTransfer(handle)
                            }
                        }
                        // Any other answer is not a finding: poll again on the next cadence.
                        else -> Unit
                    }
                }
            }
            // The poller must be cancelled in finally, or coroutineScope would wait on its loop
            // forever after the transfer returns.
            try {
                line.transfer(direction, url.toString(), streams, budgetBytes, timeoutMs, session, since) { id.set(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                misses.add("${direction.word} threw (${e.javaClass.simpleName})"); null
            } finally { poller.cancel() }
        }
        return when (answer) {
            is MeasureAnswer.Measured -> {
                val result = answer.result
                cutShort(result.failure)
                // asked tells a stop this transport requested apart from a cancel it did not ask
                // for.
                if (phaseMissed(result.failure, asked.get())) {
                    misses.add("${direction.word} cut short (${result.failure?.word})")
                }
                // The transfer is recorded even when it failed, and a later transfer in the same
                // direction replaces it.
                movedBy[direction] = Moved(minOf(maxOf(result.bytes, 0L), budgetBytes), result.ms)
                result.bytes.coerceIn(0, budgetBytes)
            }
            is MeasureAnswer.Refused -> { refused(answer.why, direction.word, asked.get()); 0L }
            null -> 0L
        }
    }

    /** Records the first network change or session end seen under a measurement. */
    private fun cutShort(failure: TunnelFailure?) {
        if (failure == null) return
        // Only these two failures count as the road moving, and the first one seen wins.
        if (failure == TunnelFailure.NetworkChanged || failure == TunnelFailure.SessionEnded) {
            roadMove.compareAndSet(null, failure)
        }
    }

    /**
     * Whether an answered phase should be reported as missed. A road that moved is not; a cancel
     * is only when this transport did not ask for it; any other failure is.
     */
    private fun phaseMissed(failure: TunnelFailure?, stopped: Boolean): Boolean = when (failure) {
        null -> false
        TunnelFailure.NetworkChanged, TunnelFailure.SessionEnded -> false // the road's doing
        TunnelFailure.Cancelled -> !stopped // a cancel this transport did not ask for
        else -> true
    }

    /**
     * What to report about a ping leg, or `null` when nothing is. A road that moved is not
     * reported; a leg with answers is reported only when it failed other than by timeout or
     * failure; a leg with no answers is always reported.
     */
    private fun pingMissed(result: PingResult, asked: Int): String? {
        val failure = result.failure
        when (failure) {
            TunnelFailure.NetworkChanged, TunnelFailure.SessionEnded -> return null
            else -> Unit
        }
        // Only the first asked entries count, matching what pingSeries keeps.
        if (result.rttMs.take(asked).any { it != null }) {
            return when (failure) {
                null, TunnelFailure.Timeout, TunnelFailure.Failed -> null
                else -> "ping cut short (${failure.word})"
            }
        }
        val word = failure?.let { " (${it.word})" }.orEmpty()
        return "ping: no probe came back$word"
    }

    private fun refused(why: MeasureRefusal, what: String, stopped: Boolean) {
        when {
            // The order matters: a refusal that NotMeasured recognises counts as the road's
            // refusal, even if it is also in SESSION_GONE.
            NotMeasured.of(why) != null -> roadRefusal.compareAndSet(null, why)
            why in SESSION_GONE -> sessionEnd.compareAndSet(null, why)
            // A cancel this transport asked for is not a miss.
            why == MeasureRefusal.Cancelled && stopped -> Unit
            else -> misses.add("$what refused (${why.name})")
        }
    }

    companion object {
        /** Progress poll cadence. */
        const val POLL_MS = 200L

        /** Added to a phase's length to make its transfer deadline. */
        const val TRANSFER_MARGIN_MS = 5_000L

        // No running transfer recorded yet.
        private const val NO_ID = 0

        /** The reads that mean the measurement itself is over, not that one ask was refused. */
        private val SESSION_GONE = setOf(
            MeasureRefusal.NoSession, MeasureRefusal.SessionChanged,
            MeasureRefusal.Closed, MeasureRefusal.NoTunnel, MeasureRefusal.Stale,
        )

        /** [phaseSeconds] plus [TRANSFER_MARGIN_MS], in ms, clamped to 1 ms–35 s. */
        fun timeoutFor(phaseSeconds: Long): Long =
            ((phaseSeconds * 1000L) + TRANSFER_MARGIN_MS)
                .coerceIn(1L, MeasureDesk.TRANSFER_MAX_MS)
    }
}
