package com.valsalia.core.logic

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A restart clock for when home is replaced: it holds back a new session
 * until a fixed floor has passed since the last restart, and counts failed
 * replacements to pick the next backoff step.
 */
class HomeRestartClock {
    /**
     * Stays null until the first restart, so a session before any restart is never held back.
     */
    private var lastRestart: Instant? = null
    private var failures: Int = 0

    /**
     * What to hold back from a session coming up now, given the restart
     * recorded in [lastRestart]. Zero when no restart has been recorded,
     * and zero once the floor has already elapsed in the gap itself — the
     * clock is a floor, not a tax.
     */
    fun delayForARoadChange(at: Instant): Duration {
        val asked = lastRestart ?: return Duration.ZERO
        val elapsed = java.time.Duration
            .between(asked, at)
            .run { seconds.toDuration(DurationUnit.SECONDS) + nano.toDuration(DurationUnit.NANOSECONDS) }
        // With a 20 s floor, a restart 5 s ago gives 15 s, and one 25 s ago gives zero.
        return maxOf(Duration.ZERO, floor - elapsed)
    }

    /** The road changed at [at] — arm the floor. */
    fun restarting(at: Instant) {
        lastRestart = at
    }

    /**
     * The replacement could not stand up. Count it and hand back the
     * backoff's next step.
     */
    fun failed(): Duration {
        // Counts failures since the last success, so the first failure asks retryDelay for step 1.
        failures += 1
        return SessionCarryVerdict.retryDelay(failures)
    }

    /** The replacement stood up. Reset the failure count. */
    fun succeeded() {
        failures = 0
    }

    companion object {
        /** Past the floor there is nothing left to hold back. */
        val floor: Duration = 20.toDuration(DurationUnit.SECONDS)
    }
}
