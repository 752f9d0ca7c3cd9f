package com.valsalia.android.surfaces

import com.valsalia.core.logic.FleetSessionReport
import com.valsalia.core.logic.SessionFacts

/** The words for a session that is up and not a home node's: its place, and what it is doing when not plainly up. */
internal object SessionWords {
    fun word(reading: SessionFacts.Reading): String {
        val doing = when {
            reading.waitingForNetwork -> "reconnecting, waiting for network"
            reading.ladder == FleetSessionReport.Phase.Reconnecting -> "reconnecting"
            reading.ladder == FleetSessionReport.Phase.Testing -> "testing"
            else -> null
        }
        val place = if (reading.aiMode) "AI · ${reading.place}" else reading.place
        return doing?.let { "$place · $it" } ?: place
    }
}
