package com.valsalia.core.logic

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Decides from two byte counters and a clock whether the tunnel has stalled: bytes
 * asked for with nothing received over [window].
 */
object SessionStallWatch {

    /** How often the check runs. */
    val tickSeconds: Duration = 5.toDuration(DurationUnit.SECONDS)

    /** How long a span between baseline and sample must be before growth is judged. */
    val window: Duration = 20.toDuration(DurationUnit.SECONDS)

    /** Bytes sent with nothing received before a stall is reported. */
    const val askedFloorBytes: Long = 4096

    /** A gap between ticks longer than this means the app was away; the baseline is reset. */
    val sleepGap: Duration = 15.toDuration(DurationUnit.SECONDS)

    /** Minimum time between two [Verdict.Stalled]; a stall inside it is [Verdict.Held]. */
    val cooldown: Duration = 60.toDuration(DurationUnit.SECONDS)

    data class Sample(val rx: Long, val tx: Long, val at: Instant)

    sealed interface Verdict {

        data object Quiet : Verdict
        data class Rebased(val reason: String) : Verdict
        data class Stalled(val reason: String) : Verdict
        /** A stall seen again within [cooldown] of the last one that was acted on. */
        data class Held(val reason: String) : Verdict
        /** No usable counters to judge from. */
        data class NotMeasured(val reason: String) : Verdict
    }

    class State {
        internal var baseline: Sample? = null
        internal var lastAskedAt: Instant? = null
        internal var lastTickAt: Instant? = null
    }

    /**
     * Every exit, including a thrown exception, records now as the last tick in finally. The
     * sleep-gap check therefore always measures from the previous call.
     */
    fun step(state: State, sample: Sample?, now: Instant): Verdict {
        try {
            if (sample == null) {
                state.baseline = null
                return Verdict.NotMeasured("the extension has published no counters")
            }
            // Dropping the baseline here makes the next fresh sample start a new span rather than
            // be compared across the silence.
            if (between(sample.at, now) > SessionVolume.freshFor) {
                state.baseline = null
                val aged = wholeSeconds(between(sample.at, now))
                return Verdict.NotMeasured("the last sample is $aged s old — nobody is writing")
            }
            // A long gap since the previous tick means the app was suspended.
            val wokeAfter = state.lastTickAt?.let { between(it, now) }
            // With 5 s ticks, a gap over 15 s means at least two ticks were missed; growth across
            // it is not judged.
            if (wokeAfter != null && wokeAfter > sleepGap) {
                state.baseline = sample
                return Verdict.Rebased("the app was away for ${wholeSeconds(between(state.lastTickAt!!, now))} s")
            }
            val baseline = state.baseline
                ?: return Verdict.Quiet.also { state.baseline = sample }

            if (sample.rx < baseline.rx || sample.tx < baseline.tx) {
                // Counters went down: a new engine started from zero.
                state.baseline = sample
                return Verdict.Rebased("the counters restarted — a new engine is up")
            }
            // The baseline stays put until 20 s have passed, so with 5 s ticks a span is judged
            // about every fourth tick.
            if (between(baseline.at, sample.at) < window) {
                return Verdict.Quiet
            }
            val asked = sample.tx - baseline.tx
            val received = sample.rx - baseline.rx
            val seconds = wholeSeconds(between(baseline.at, sample.at))
            state.baseline = sample
            // Any received byte clears the span. For example, 8192 bytes sent and 0 received over
            // 20 s gives "asked 8 KB".
            if (received > 0 || asked < askedFloorBytes) {
                return Verdict.Quiet
            }
            val reason = "asked ${asked / 1024} KB through the tunnel over $seconds s " +
                "and received nothing"
            val lastAsked = state.lastAskedAt
            // Held leaves lastAskedAt unchanged, so the 60 s cooldown runs from the last Stalled,
            // not the last Held.
            if (lastAsked != null && between(lastAsked, now) < cooldown) {
                return Verdict.Held(reason)
            }
            state.lastAskedAt = now
            return Verdict.Stalled(reason)
        } finally {
            state.lastTickAt = now
        }
    }

    private fun between(from: Instant, to: Instant): Duration =
        java.time.Duration.between(from, to).let {
            it.seconds.toDuration(DurationUnit.SECONDS) + it.nano.toDuration(DurationUnit.NANOSECONDS)
        }

    /**
     * Truncates toward zero, so 19.9 s reads as 19.
     */
    private fun wholeSeconds(d: Duration): Int = d.toDouble(DurationUnit.SECONDS).toInt()
}
