package com.valsalia.android.tunnel

import com.valsalia.android.journal.Journal
import com.valsalia.core.logic.FleetAttemptTable
import java.time.Instant
import kotlin.time.Duration

/**
 * What the fleet loop acts through: the clock, rests, journal words, and [bind], which builds a
 * driver for one row.
 *
 * [offTunnelAnswers] returns null unless an implementation supplies answers.
 */
interface FleetHands {
    fun clock(): Instant
    suspend fun sleep(duration: Duration)
    /**
     * By default every line goes to the journal under the "ValsaLiaTunnel" tag, and an override
     * replaces that.
     */
    fun say(line: String) {
        Journal.say("ValsaLiaTunnel", line)
    }
    fun bind(row: FleetAttemptTable.Row): FleetDriver.Bound?

    suspend fun offTunnelAnswers(): FleetDriver.OffTunnelAnswer? = null
}
