package com.valsalia.core.logic

import java.time.Duration
import java.time.Instant
import kotlin.time.toKotlinDuration

/**
 * The sweep schedule as a pure machine: events in, actions out. All time
 * inputs are parameters; whether a sweep is due is asked of [NodeSweepPolicy].
 */
class FleetSweepSchedule {

    sealed interface Event {
        /** Whether the session is carrying. */
        data class Session(val carrying: Boolean) : Event

        /** The provider's answer arrived under the road with [ask]. */
        data class ProviderAnswered(val asn: Long, val ask: Long) : Event

        /** The provider lookup failed under the road with [ask]. */
        data class ProviderFailed(val ask: Long) : Event

        /** The hourly look. */
        data object HourLooked : Event

        /** A forced sweep was asked for. */
        data class Refresh(val because: String) : Event

        /** The road moved to [ask]'s watermark. */
        data class RoadMoved(val ask: Long) : Event

        /** The session ended: a running pass is cancelled and no later event is taken. */
        data object Stop : Event

        /** The current pass ended; here is what the driver measured. */
        data class PassEnded(val end: PassEnd) : Event
    }

    /**
     * What a finished pass reports. [startedAt] null means the pass never
     * started; the retried flags set at its Start are then put back.
     */
    data class PassEnd(
        val startedAt: Instant?,
        val asn: Long?,
        val cutShort: Boolean,
        val measuredNothing: Boolean,
        val resumeProgressed: Boolean = false,
    )

    sealed interface Act {
        /** Start the pass. [asn] is the provider it is measuring for. */
        data class Start(val reason: String, val asn: Long) : Act
        data class Cancel(val why: String) : Act
        /** Ask for the provider's answer. */
        data class AskProvider(val why: String) : Act
        /** A line to show. */
        data class Say(val line: String) : Act
    }

    /** Per-provider record: when its last pass started, how it ended, and which retries were spent. */
    private class Attempt(
        var startedAt: Instant? = null,
        var cutShort: Boolean = false,
        var cutShortRetried: Boolean = false,
        var measuredNothing: Boolean = false,
        var measuredNothingRetried: Boolean = false,
    )

    private val attempts = HashMap<Long, Attempt>()
    private var lastAttempt: NodeSweepPolicy.Last? = null
    private var answeredAt: Instant? = null
    private var failedAt: Instant? = null
    private var carrying = false

    /** Whether a pass this schedule started is in flight. */
    var running = false
        private set
    private var runningASN: Long? = null
    private var asn: Long? = null

    /** The newest road mark the schedule has heard — answers older than it are not taken. */
    var roadAsk: Long = 0
        private set
    private var stopped = false
    private var owed: Owed? = null
    private var retriedBeforeTheStart = Retried(cutShort = false, measuredNothing = false)

    /** The running provider's retried flags as they were before its Start set them. */
    private data class Retried(val cutShort: Boolean, val measuredNothing: Boolean)

    /** A sweep held back until it can be considered again. */
    private data class Owed(val force: Boolean, val because: String?)

    /**
     * Records a pass for [asn] that started before the schedule: its start,
     * and whether it is owed a continuation.
     */
    fun startsFrom(asn: Long, startedAt: Instant, owing: Boolean) {
        // Replaces any earlier record; owing marks the pass as unfinished with its retry unspent.
        attempts[asn] = Attempt(
            startedAt = startedAt,
            cutShort = owing,
        )
    }

    /** Whether an answer about [ask] is about the current road or a later one. */
    fun takes(ask: Long): Boolean = ask >= roadAsk

    /**
     * When the last sweep started: the current provider's own record first,
     * then the last reported pass, then the given [picture].
     */
    private fun stamp(picture: NodeSweepPolicy.Last?): NodeSweepPolicy.Last? {
        val asn = this.asn
        val startedAt = asn?.let { attempts[it]?.startedAt }
        // A start recorded for the current provider wins over the last reported pass, even when
        // that pass was for another provider.
        if (asn != null && startedAt != null) return NodeSweepPolicy.Last(startedAt, asn)
        return lastAttempt ?: picture
    }

    fun step(
        event: Event,
        picture: NodeSweepPolicy.Last?,
        now: Instant = Instant.now(),
    ): List<Act> {
        // After Stop, every event including PassEnded is ignored, so running keeps its last value.
        if (stopped) return emptyList()
        return react(event, picture, now)
    }

    private fun react(
        event: Event,
        picture: NodeSweepPolicy.Last?,
        now: Instant,
    ): List<Act> {
        when (event) {
            is Event.Session -> {
                carrying = event.carrying
                if (carrying) return takeOwed(picture, now)
                if (!running) return emptyList()
                owe(force = false, because = null)
                // The cut pass is owed unforced and resumes once carrying returns.
                return listOf(Act.Cancel("the session is not carrying — the pass is taken up again when it does"))
            }

            is Event.ProviderAnswered -> {
                if (!takes(event.ask)) return listOf(Act.Say("nodes: the provider's answer was about the road before the last move — not taken"))
                asn = event.asn
                answeredAt = now
                failedAt = null
                // The pass is still measuring for the old provider; it is cancelled and the sweep
                // is owed to the new one.
                if (running && runningASN != null && runningASN != event.asn) {
                    owe(force = false, because = null)
                    return listOf(Act.Cancel("the provider is another — the pass under the last one ends"))
                }
                // The answer settles any owed sweep, keeping its force and reason.
                val force = owed?.force ?: false
                val because = owed?.because
                owed = null
                return consider(force, because, picture, now)
            }

            is Event.ProviderFailed -> {
                // Stale failures are dropped without a line, unlike stale answers.
                if (!takes(event.ask)) return emptyList()
                failedAt = now
                return emptyList()
            }

            is Event.RoadMoved -> {
                // maxOf keeps a late, older move from lowering the mark.
                roadAsk = maxOf(roadAsk, event.ask)
                asn = null
                answeredAt = null
                failedAt = null
                if (!running) return emptyList()
                // A pass cut by a road move must not use up the unfinished-pass retry, both in the
                // record and in the saved copy a never-started end would restore.
                runningASN?.let { attempts[it]?.cutShortRetried = false }
                retriedBeforeTheStart = retriedBeforeTheStart.copy(cutShort = false)
                owe(force = false, because = null)
                return listOf(Act.Cancel("the road moved — the provider's answer on the new one decides again"))
            }

            is Event.Refresh -> return consider(true, event.because, picture, now)

            Event.HourLooked -> {
                if (!carrying || running) return emptyList()
                val last = stamp(picture) ?: return listOf(Act.AskProvider("nothing has been measured yet"))
                // A stale sweep is not started here; the provider is asked first, and its answer
                // goes through consider.
                if (Duration.between(last.startedAt, now).toKotlinDuration() < NodeSweepPolicy.staleAfter) {
                    return emptyList()
                }
                return listOf(Act.AskProvider("an hour passed since the last sweep"))
            }

            is Event.PassEnded -> {
                val end = event.end
                val ended = runningASN
                running = false
                runningASN = null
                val startedAt = end.startedAt
                if (startedAt != null) {
                    // Recorded even without a provider, so stamp still has a last start.
                    lastAttempt = NodeSweepPolicy.Last(startedAt, end.asn)
                    end.asn?.let { provider ->
                        val attempt = attempts.getOrPut(provider) { Attempt() }
                        attempt.startedAt = startedAt
                        attempt.cutShort = end.cutShort
                        attempt.measuredNothing = end.measuredNothing
                        // Progress on a resumed pass reopens the unfinished-pass retry.
                        if (end.resumeProgressed) attempt.cutShortRetried = false
                    }
                } else if (ended != null) {
                    val attempt = attempts.getOrPut(ended) { Attempt() }
                    // The pass never started, so the retry its Start marked as spent is returned
                    // to what it was.
                    attempt.cutShortRetried = retriedBeforeTheStart.cutShort
                    attempt.measuredNothingRetried = retriedBeforeTheStart.measuredNothing
                }
                // An owed sweep wins over the retry check, and it is decided again with the
                // current state.
                if (owed != null) return takeOwed(picture, now)
                // A pass that never started measured nothing new, so it gives no grounds for a
                // retry.
                if (end.startedAt == null) return emptyList()
                val last = end.asn?.let { attempts[it] } ?: Attempt()
                // Each kind of failure is retried once: an unfinished or empty pass starts again
                // only while its retry flag is still unset.
                val retryDue = (last.cutShort && !last.cutShortRetried)
                        || (last.measuredNothing && !last.measuredNothingRetried)
                if (!retryDue) return emptyList()
                return consider(force = false, because = null, picture, now)
            }

            Event.Stop -> {
                stopped = true
                if (running) return listOf(Act.Cancel("the session ended"))
            }
        }
        return emptyList()
    }

    /**
     * Keeps a sweep owed for later: forcing survives the merge, and a new
     * reason replaces the owed one when given.
     */
    private fun owe(force: Boolean, because: String?) {
        // Forcing is sticky: an unforced owe merged after a forced one stays forced.
        val forcing = force || owed?.force == true
        owed = Owed(forcing, because ?: owed?.because)
    }

    private fun takeOwed(picture: NodeSweepPolicy.Last?, now: Instant): List<Act> {
        val settled = owed ?: return emptyList()
        owed = null
        return consider(settled.force, settled.because, picture, now)
    }

    private fun consider(
        force: Boolean,
        because: String?,
        picture: NodeSweepPolicy.Last?,
        now: Instant,
    ): List<Act> {
        if (!carrying) {
            owe(force, because)
            return listOf(Act.Say("nodes: held in the extension — the session is not carrying yet; measured once it does"))
        }
        if (running) {
            owe(force, because)
            // Only a forced sweep cancels the running pass; otherwise the sweep stays owed and is
            // taken when PassEnded arrives.
            return if (!force) emptyList()
            else listOf(Act.Cancel("${because ?: "Refresh"} — the pass in flight gives way"))
        }
        // An unknown provider is judged as a clean record, which is not stored.
        val attempt = asn?.let { attempts[it] } ?: Attempt()
        val decision = NodeSweepPolicy.decide(
            force = force,
            running = false, firstOfThisLaunch = false, last = stamp(picture), lastWasCutShort = attempt.cutShort,
            cutShortAlreadyRetried = attempt.cutShortRetried, lastMeasuredNothing = attempt.measuredNothing,
            measuredNothingAlreadyRetried = attempt.measuredNothingRetried,
            provider = asn, now = now,
        )
        if (!decision.shouldSweep) {
            return listOf(Act.Say("nodes: held in the extension — ${decision.reason}"))
        }
        val verdict = ProviderGate.decide(asn, false, answeredAt, failedAt, now)
        // Without a usable provider answer, the sweep stays owed and the answer's arrival calls
        // consider again with it.
        if (verdict !is ProviderGate.Verdict.Proceed) {
            owe(force, because)
            return listOf(Act.AskProvider(because ?: decision.reason))
        }
        val provider = verdict.asn
        running = true
        runningASN = provider
        val started = attempts.getOrPut(provider) { Attempt() }
        // Saved before the flags below change, so that a PassEnded with no start can put them back
        // and the spent retry is not lost.
        retriedBeforeTheStart = Retried(started.cutShortRetried, started.measuredNothingRetried)
        // These literals must match NodeSweepPolicy's reason text exactly; any other reason,
        // including reworded ones, clears both retry flags.
        when (decision.reason) {
            "the last sweep never finished" -> started.cutShortRetried = true
            "the last sweep measured nothing" -> started.measuredNothingRetried = true
            else -> {
                started.cutShortRetried = false
                started.measuredNothingRetried = false
            }
        }
        return listOf(Act.Start(if (force) (because ?: decision.reason) else decision.reason, provider))
    }
}
