package com.valsalia.android.tunnel

import com.valsalia.core.logic.FleetSessionReport

/**
 * The facts the fleet loop passes along as one value. [rows] == 0 means the fleet stands before
 * its first node.
 *
 * [carriedAt] is zero by default, as is [ai] false and [progress] null.
 */
data class FleetFacts(
    val phase: FleetSessionReport.Phase,
    val row: Int,
    val rows: Int,
    val road: String,
    val ai: Boolean = false,
    val carriedAt: Long = 0L,
    val progress: Double? = null,
) {
    /** True while there are no rows yet. */
    val beforeItsNode: Boolean get() = rows == 0

    /**
     * AI_BEFORE_ITS_NODE has rows = 0, so beforeItsNode is true. It is one shared value, and since
     * every field is a val, callers derive variants with copy.
     */
    companion object {
        /** The stand before its first node, with the [ai] flag set. */
        val AI_BEFORE_ITS_NODE: FleetFacts =
            FleetFacts(phase = FleetSessionReport.Phase.Connecting, row = 0, rows = 0, road = "", ai = true)

        /** Progress counts only while testing or reconnecting; every other phase gets null. */
        fun ring(phase: FleetSessionReport.Phase, progress: Double?): Double? = when (phase) {
            // With the same input, ring(Testing, 0.5) and ring(Reconnecting, 0.5) give 0.5, while
            // ring(Connected, 0.5) gives null.
            FleetSessionReport.Phase.Testing, FleetSessionReport.Phase.Reconnecting -> progress
            else -> null
        }

        /** The word for each phase. */
        val PHASE_WORDS: Map<FleetSessionReport.Phase, String> = mapOf(
            FleetSessionReport.Phase.Connecting to "connecting",
            FleetSessionReport.Phase.Testing to "testing",
            FleetSessionReport.Phase.Connected to "connected",
            FleetSessionReport.Phase.Reconnecting to "reconnecting",
            FleetSessionReport.Phase.WaitingForNetwork to "waitingForNetwork",
        )
    }
}
