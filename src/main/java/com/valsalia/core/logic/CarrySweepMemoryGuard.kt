package com.valsalia.core.logic

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Memory ceilings for a carry sweep: a sweep starts only under the start
 * ceiling and keeps going only while readings stay under the stop ceiling.
 */
object CarrySweepMemoryGuard {

    data class Ceilings(val startMB: Int, val stopMB: Int)

    /**
     * Stop sits above start, so a sweep that begins under 30 MB may grow by another 10 MB before
     * it halts.
     */
    val phone = Ceilings(startMB = 30, stopMB = 40)

    val mac = Ceilings(startMB = 400, stopMB = 600)

    val android = Ceilings(startMB = 200, stopMB = 256)

    /** The ceilings the single-argument checks use. */
    val ceilings = phone

    /**
     * Read from ceilings once, when the object is set up; the two-argument checks use their own
     * ceilings instead.
     */
    val startCeilingMB: Int = ceilings.startMB

    val stopCeilingMB: Int = ceilings.stopMB

    const val width = 1

    const val heavyWidth = 1

    /** No reading means no sweep. */
    fun start(footprintMB: Int?): Verdict =
        start(footprintMB, phone)

    fun start(footprintMB: Int?, ceilings: Ceilings): Verdict = when {
        footprintMB == null ->
            Verdict.Refuse("the memory footprint could not be read")
        // A reading at the ceiling is refused, so 30 MB against a 30 MB start ceiling does not
        // start.
        footprintMB >= ceilings.startMB ->
            Verdict.Refuse("the extension holds $footprintMB MB, and a sweep starts only under ${ceilings.startMB} MB")
        else -> Verdict.Go
    }

    /** True only when there is a reading and it is below the stop line. */
    fun keepsGoing(footprintMB: Int?): Boolean =
        keepsGoing(footprintMB, phone)

    /**
     * A missing reading stops the sweep just as one at or over the stop line does.
     */
    fun keepsGoing(footprintMB: Int?, ceilings: Ceilings): Boolean =
        footprintMB != null && footprintMB < ceilings.stopMB

    sealed interface Verdict {
        data object Go : Verdict
        data class Refuse(val reason: String) : Verdict
    }

    /** How often the sample runs. */
    val sampleEvery: Duration = 1.toDuration(DurationUnit.SECONDS)

    /** The line written to the activity log for a sweep's memory. */
    fun line(startMB: Int, peakMB: Int, seconds: Int): String =
        "carry: memory $startMB MB at the start, peak $peakMB MB, $seconds s"
}
