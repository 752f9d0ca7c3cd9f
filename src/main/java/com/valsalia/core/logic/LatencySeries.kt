package com.valsalia.core.logic

import kotlin.math.abs

/**
 * Summarises a ping series into the stats line.
 */
object LatencySeries {

    /**
     * Samples → median, jitter (mean absolute deviation from the median),
     * loss percentage, best and worst. A null sample is a lost one.
     */
    fun summarise(rtts: List<Double?>): LatencySummary {
        if (rtts.isEmpty()) return LatencySummary(0, 0, 0.0)
        val samples = rtts.filterNotNull()
        val loss = (rtts.size - samples.size).toDouble() / rtts.size * 100.0
        if (samples.isEmpty()) return LatencySummary(0, 0, loss)

        val sorted = samples.sorted()
        val median = if (sorted.size % 2 == 1) {
            sorted[sorted.size / 2]
        } else {
            (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2.0
        }
        val mad = samples.sumOf { abs(it - median) } / samples.size
        return LatencySummary(
            medianMs = Math.round(median).toInt(),
            jitterMs = Math.round(mad).toInt(),
            lossPct = loss,
            lowMs = Math.round(sorted.firstOrNull() ?: 0.0).toInt(),
            highMs = Math.round(sorted.lastOrNull() ?: 0.0).toInt(),
        )
    }
}
