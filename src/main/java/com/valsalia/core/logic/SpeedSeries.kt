package com.valsalia.core.logic

/** Pure, platform-free measurement math for the speed test: the receive rate
 *  over a window ending at a given sample time, the average throughput over
 *  the whole run, and the recovery series rebased after a fixed ramp. */
object SpeedSeries {
    /** Receive rate (bps) over the last [window] seconds ending at [endingAt]:
     *  (last − first delivered bytes) / elapsed within the window. null when the
     *  window holds fewer than two samples (too early / too sparse to measure). */
    fun windowBps(
        samples: List<SpeedSample>,
        endingAt: Double,
        window: Double,
    ): Double? {
        // Both ends of the window are inclusive. First and last are taken by list position, so
        // samples must be in time order.
        val inWindow = samples.filter { it.at >= endingAt - window && it.at <= endingAt }
        val first = inWindow.firstOrNull() ?: return null
        val last = inWindow.lastOrNull() ?: return null
        // Equal timestamps would divide by zero, so the window is treated as unmeasurable.
        if (inWindow.size < 2 || last.at <= first.at) return null
        // Bytes times 8 gives bits: 1,000,000 bytes over 2 s is 4,000,000 bps.
        return (last.bytes - first.bytes) * 8.0 / (last.at - first.at)
    }

    /** Average delivered throughput over the whole sample range (bps). */
    fun overallBps(samples: List<SpeedSample>): Double? {
        val first = samples.firstOrNull() ?: return null
        val last = samples.lastOrNull() ?: return null
        if (samples.size < 2 || last.at <= first.at) return null
        return (last.bytes - first.bytes) * 8.0 / (last.at - first.at)
    }

    /** The recovery series: samples from the last one at or before [ramp]
     *  seconds onward, rebased so that sample starts at zero time and zero
     *  bytes. When no sample lies at or before the ramp, the first sample
     *  becomes the floor; an empty input gives an empty series. */
    fun afterRamp(
        samples: List<SpeedSample>,
        ramp: Double,
    ): List<SpeedSample> {
        // Example: with ramp 3 and samples at 2.5 and 3.5, the floor is 2.5. The series is then
        // (0, 0), followed by (1.0, bytes moved since 2.5).
        val floor = samples.lastOrNull { it.at <= ramp } ?: samples.firstOrNull() ?: return emptyList()
        return samples
            .filter { it.at >= floor.at }
            .map { SpeedSample(it.at - floor.at, it.bytes - floor.bytes) }
    }
}
