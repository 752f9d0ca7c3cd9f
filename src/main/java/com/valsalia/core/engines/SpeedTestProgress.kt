package com.valsalia.core.engines

import com.valsalia.core.logic.LatencySummary

/**
 * Latency, bytes and seconds default to null and zero for stages that do not report them.
 */
data class SpeedTestProgress(
    /** The stage reporting progress. */
    val stage: SpeedTestStage,
    /** The current rate in bits per second. */
    val bps: Double,
    /** The latency summary, when one is available. */
    val latency: LatencySummary? = null,
    /** Bytes moved so far. */
    val bytes: Long = 0,
    /** Seconds elapsed so far. */
    val seconds: Double = 0.0,
)
