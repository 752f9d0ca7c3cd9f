package com.valsalia.core.engines

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Lets one pass run at a time, and an automatic pass only once [floor] has passed since the last pass began; a forced
 * pass (a Refresh) waits out no floor. A null floor holds nothing back but a running pass.
 */
class SweepGate(private val floor: Duration? = 30.seconds, private val now: () -> Instant) {
    private val lock = Any()
    private var running = false
    private var lastBegan: Instant? = null

    /** True when a pass may begin now; the caller then owes [done]. */
    fun admit(force: Boolean): Boolean = synchronized(lock) {
        if (running) return false
        val last = lastBegan
        val at = now()
        if (!force && floor != null && last != null &&
            java.time.Duration.between(last, at).toMillis() < floor.inWholeMilliseconds) return false
        running = true
        lastBegan = at
        true
    }

    fun done() = synchronized(lock) { running = false }

    /** Forgets the last pass, so the next session's first pass is not held by the floor. */
    fun reset() = synchronized(lock) { lastBegan = null }
}
