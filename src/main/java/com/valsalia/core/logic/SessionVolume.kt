package com.valsalia.core.logic

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * What the volume box on Home is showing. This is a pure decision — same bytes in, same
 * numbers out — and a rejected sample is the same as no sample at all, never a guess.
 */
object SessionVolume {
    /** A sample at most this old may be shown. */
    val freshFor: Duration = 15.toDuration(DurationUnit.SECONDS)

    data class Totals(val rx: Long, val tx: Long)

    /**
     * The received and sent totals, or nothing when we can't report them truthfully.
     * Nothing is the answer when there is no connection, no sample yet, the sample is
     * older than [freshFor], or the sample predates [sessionStartedAt].
     */
    fun totals(
        rx: Long?,
        tx: Long?,
        connected: Boolean,
        sampledAt: Instant?,
        sessionStartedAt: Instant?,
        now: Instant = Instant.now(),
    ): Totals? {
        // Either total alone is not shown. Both must be present for the box to show anything.
        if (!connected || rx == null || tx == null || sampledAt == null) return null

        // An old number is worse than no number: it would read as live.
        val age = java.time.Duration.between(sampledAt, now)
        // Seconds plus nanoseconds keeps the sub-second part. A sample 15.2 s old is dropped,
        // while one exactly 15 s old is shown. A sample stamped after now has a negative age and
        // passes this check.
        if (age.seconds.toDuration(DurationUnit.SECONDS) + age.nano.toDuration(DurationUnit.NANOSECONDS) > freshFor) {
            return null
        }

        // A sample taken before the session started counts bytes the phone moved without us.
        if (sessionStartedAt != null && sampledAt.isBefore(sessionStartedAt)) return null

        return Totals(rx = rx, tx = tx)
    }
}
