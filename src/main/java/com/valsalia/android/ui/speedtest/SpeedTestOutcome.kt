package com.valsalia.android.ui.speedtest

import com.valsalia.core.logic.SpeedTestReportGate

/**
 * What the most recent run did with its report.
 */
sealed class SpeedTestOutcome {
    /** Nothing was reported. */
    data object NotReported : SpeedTestOutcome()

    /** The report was sent. */
    data object Sent : SpeedTestOutcome()

    /** The report was kept back, for the given reason. */
    data class Kept(val reason: SpeedTestReportGate.KeepReason) : SpeedTestOutcome()
}
