package com.valsalia.core.logic

/** The summary figures of a latency test. */
data class LatencySummary(
    val medianMs: Int,
    val jitterMs: Int,
    val lossPct: Double,
    val lowMs: Int = 0,
    val highMs: Int = 0,
)
