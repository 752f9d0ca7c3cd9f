package com.valsalia.core.logic

import kotlin.math.abs

/** The rule that decides when a phase stops: once [ceilingBytes] have moved,
 *  once [phase] seconds have elapsed, or once the measured rate has converged
 *  within [tolerance] after [floor] seconds. */
class SpeedStopRule(
    private val window: Double,
    private val floor: Double,
    private val phase: Double,
    private val ceilingBytes: Long,
    private val tolerance: Double,
) {
    /** Why to stop at elapsed seconds [now], or null to keep running. [movedBytes]
     *  is the byte counter *now* — null falls back to the last sample. Evaluation
     *  order: budget, then timeout, convergence only past [floor], and only off a
     *  full three-window set inside tolerance of its median. */
    fun stop(
        samples: List<SpeedSample>,
        now: Double,
        movedBytes: Long? = null,
    ): SpeedStop? {
        val moved = movedBytes ?: samples.lastOrNull()?.bytes
        // Budget is checked first, so a run past both limits reports Budget.
        if (moved != null && moved >= ceilingBytes) return SpeedStop.Budget
        if (now >= phase) return SpeedStop.Timeout
        if (now < floor) return null
        // The three windows end at now, now − 0.5 and now − 1.0 seconds.
        val tail = (0..2).mapNotNull { back ->
            SpeedSeries.windowBps(samples, now - back * 0.5, window)
        }
        if (tail.size != 3) return null
        val median = tail.sorted()[1]
        // A zero median would divide by zero, so a stalled rate never counts as converged.
        if (median <= 0) return null
        // Example: with tolerance 0.1 and a median of 100 Mbps, all three rates must lie within
        // 90–110 Mbps.
        if (tail.any { abs(it - median) / median > tolerance }) return null
        return SpeedStop.Converged
    }
}
