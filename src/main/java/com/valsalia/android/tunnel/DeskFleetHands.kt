package com.valsalia.android.tunnel

import com.valsalia.android.journal.Journal
import com.valsalia.core.logic.FleetAttemptTable
import com.valsalia.core.logic.FleetWatch.Finding.Witness
import com.valsalia.core.logic.SessionCarryVerdict
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl

/**
 * Runs the fleet watch's asks through the [MeasureDesk]. Every ask is made as
 * [MeasureDesk.Asker.WATCH], runs on [work] and is bounded by its own timeout; a refused
 * or unanswered ask is journaled through [tape] and counts as silence.
 */
internal class DeskFleetHands(
    private val desk: MeasureDesk,
    private val taps: MeasureTaps,
    private val work: Executor,
    private val offTunnel: OffTunnelAsk? = null,
    private val now: () -> Instant = { Instant.now() },
    /** The bound for each witness ask. */
    private val witnessTimeout: Duration = SessionCarryVerdict.probeTimeout,
    /** The bound for the volume ask: the desk's resource timeout plus a 2 s margin. */
    private val volumeTimeout: Duration = SessionCarryVerdict.volumeResourceTimeout + 2_000.milliseconds,
    private val pause: suspend (Duration) -> Unit = { delay(it) },
    private val tape: (String) -> Unit = { Journal.say("ValsaLiaTunnel", it) },
) : FleetHands {

    /** Every ask is made as the watch. */
    private val asker = MeasureDesk.Asker.WATCH

    /** Numbers each request to the desk. */
    private val ids = AtomicInteger()

    override fun say(line: String) = tape(line)

    override fun clock(): Instant = now()

    override suspend fun sleep(duration: Duration) = delay(duration)

    override suspend fun offTunnelAnswers(): FleetDriver.OffTunnelAnswer? = offTunnel?.ask()

    /**
     * Binds [row] to the current measure session. Returns null when the desk does not measure
     * through this session at all, and a silent binding when it cannot ask through it.
     */
    override fun bind(row: FleetAttemptTable.Row): FleetDriver.Bound? {
        // The debug hook is checked before the desk is consulted, so a silenced row never reaches
        // it.
        if (FleetDebugHook.silences(row)) {
            tape("watch: the debug lever keeps this row silent (${row.protocolName})")
            return SILENT
        }
        desk.witnessRefusal()?.let { (why, offTunnel) ->
            val words = why.name + (offTunnel?.let { " off=${it.word}" } ?: "")
            // OutsideTunnel means this session is never measured, so the row is left out (null).
            // Any other refusal still binds the row, but as silence.
            return if (why in NOT_MEASURED_THROUGH) {
                tape("watch: the desk does not measure through this session ($words) — not measured")
                null
            } else {
                tape("watch: the desk cannot ask through this session ($words) — silence")
                SILENT
            }
        }
        val session = taps.measureSession()?.number ?: run {
            tape("watch: the desk cannot ask through this session (NoSession) — silence")
            return SILENT
        }
        return DeskBound(session)
    }

    private inner class DeskBound(private val session: Long) : FleetDriver.Bound {

        override suspend fun witness(): Witness? = SessionCarryVerdict.firstAnswering(
            listOf<suspend () -> Unit>(
                { if (!answers(MeasureTarget.Witness, "witness our route")) throw Silence() },
                { if (!answers(MeasureTarget.FallbackWitness, "witness an unrelated internet")) throw Silence() }),
        )?.let {
            // firstAnswering gives the index of the first check that answered true. The mapping
            // depends on the list order: index 0 is our route, 1 the unrelated internet.
            when (it) {
                0 -> Witness.Ours
                1 -> Witness.Apple
                else -> null
            }
        }

        private suspend fun answers(target: MeasureTarget, what: String): Boolean {
            val answer = research(MeasureQuestion.Fetch(target, session), witnessTimeout, what) ?: return false
            if (answer is MeasureAnswer.Refused) {
                refused("ask $what", answer)
                return false
            }
            // A measured result of any other type counts as no answer.
            val outcome = (answer as MeasureAnswer.Measured).result as? TunnelFetchResult ?: return false
            outcome.body?.fill(0)   // wipe the body; only the answered flag is kept
            return outcome.answered
        }

        /**
         * The desk pulls up to [wanted] bytes from [url] and reports how much arrived and how
         * long it took; any refusal or missing result counts as nothing carried.
         */
        override suspend fun volume(url: HttpUrl, wanted: Int): FleetDriver.Volume {
            // The desk is given the resource timeout in milliseconds. The local wait is 2 s
            // longer, so the desk's own limit normally ends the transfer first.
            val question = MeasureQuestion.Transfer(
                TransferDirection.Down,
                url.toString(),
                1,
                wanted.toLong(),
                SessionCarryVerdict.volumeResourceTimeout.inWholeMilliseconds,
                session,
            )
            val answer = research(question, volumeTimeout, "the volume")
                ?: return FleetDriver.Volume(0, 0)
            if (answer is MeasureAnswer.Refused) {
                refused("pull the volume", answer)
                return FleetDriver.Volume(0, 0)
            }
            val result = (answer as MeasureAnswer.Measured).result
            val body = result as? TransferResult ?: return FleetDriver.Volume(0, 0)
            // Byte counts beyond Int range are clamped to Int.MAX_VALUE, and negatives to 0.
            val received = body.bytes.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
            // A status code of 0 or below is passed on as no status.
            return FleetDriver.Volume(
                SessionCarryVerdict.carried(body.statusCode.takeIf { it > 0 }, received).toLong(),
                body.ms,
            )
        }
    }

    /**
     * Asks [question], and while the desk answers `Busy` or `TooSoon` with a wait that still
     * fits into [wait], waits and asks again with what is left of [wait].
     */
    private suspend fun research(question: MeasureQuestion, wait: Duration, what: String): MeasureAnswer<*>? {
        var patience = wait
        var calm = false            // "still busy" has been said once for this ask already
        // Every new ask gets a fresh id, so cancelling one never touches an earlier request.
        var answer = ask(question, patience) ?: return null        // null: timed out or never run
        while (true) {
            // Any answer other than a refusal, Measured or otherwise, ends the retries unchanged.
            val refused = answer as? MeasureAnswer.Refused ?: return answer
            val pause = when {
                // A TooSoon without a positive retryAfterMs is treated as final.
                refused.why == MeasureRefusal.TooSoon && refused.retryAfterMs > 0 ->
                    refused.retryAfterMs.milliseconds
                refused.why == MeasureRefusal.Busy -> BUSY_STEP
                else -> return answer
            }
            // Each round subtracts the pause from patience, so the loop ends. Only the pauses are
            // subtracted, not the time each ask took. For a 5 s wait with Busy, that is at most 19
            // pauses of 250 ms; at 250 ms left, the Busy refusal is returned as final.
            if (pause >= patience) return answer
            if (refused.why == MeasureRefusal.Busy) {
                // Busy is journaled once per ask. TooSoon is journaled on every wait because its
                // delay can differ.
                if (!calm) tape("watch: the desk is busy — asks $what again every ${BUSY_STEP.inWholeMilliseconds} ms (Busy) — waited")
                calm = true
            } else {
                tape("watch: the desk asks $what again in ${pause.inWholeMilliseconds} ms (TooSoon) — waited")
            }
            this.pause(pause)
            patience -= pause
            answer = ask(question, patience) ?: return null
        }
    }

    /**
     * Admits [question] at the desk, runs it on [work] and waits at most [wait] for the answer.
     * Whenever the answer is not awaited to the end, the desk is told to cancel the request.
     */
    private suspend fun ask(question: MeasureQuestion, wait: Duration): MeasureAnswer<*>? {
        val id = ids.incrementAndGet()
        // An immediate answer never reaches the executor, so there is nothing to cancel.
        val job = when (val admitted = desk.admit(asker, id, question)) {
            is MeasureDesk.Admission.Answer -> return admitted.answer
            is MeasureDesk.Admission.Run -> admitted
        }
        val outcome = CompletableDeferred<MeasureAnswer<*>>()
        try {
            work.execute {
                // A failing run is answered as a refusal so the waiting caller is always completed.
                val answer = try {
                    desk.run(job)
                } catch (e: Exception) {
                    MeasureAnswer.Refused(MeasureRefusal.Failed, null)
                }
                outcome.complete(answer)
            }
        } catch (refusal: RejectedExecutionException) {
            // The worker refused the run: withdraw the admission.
            desk.cancel(asker, id)
            return null
        }
        return try {
            // A null here only means the wait ran out, since the deferred never holds null. The
            // request may still be queued or running, so it is cancelled at the desk.
            withTimeoutOrNull(wait) { outcome.await() } ?: run { desk.cancel(asker, id); null }
        } catch (gone: CancellationException) {
            // Tell the desk the ask is gone before passing the cancellation on.
            desk.cancel(asker, id)
            // The cancellation is rethrown so the calling coroutine still ends as cancelled.
            throw gone
        }
    }

    private fun refused(what: String, answer: MeasureAnswer.Refused) {
        val words = answer.why.name + (answer.offTunnel?.let { " off=${it.word}" } ?: "")
        tape("watch: the desk did not $what ($words) — silence")
    }

    private class Silence : Exception()

    companion object {
        /** The wait between asks while the desk answers `Busy`. */
        internal val BUSY_STEP = 250.milliseconds

        /** Refusals that mean the desk does not measure through the session at all. */
        private val NOT_MEASURED_THROUGH = setOf(MeasureRefusal.OutsideTunnel)

        /** A binding that measures nothing: no witness and an empty volume. */
        private val SILENT = object : FleetDriver.Bound {
            override suspend fun witness(): Witness? = null
            override suspend fun volume(url: HttpUrl, wanted: Int): FleetDriver.Volume =
                FleetDriver.Volume(0, 0)
        }
    }
}
