package com.valsalia.android.ui.session

import com.valsalia.android.tunnel.FleetFacts
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.ConnectHero
import com.valsalia.core.logic.ConnectionDetails
import com.valsalia.core.logic.FleetSessionReport
import com.valsalia.core.logic.SessionDesk
import com.valsalia.core.logic.SessionWord

import java.time.Instant
import java.util.Locale

/**
 * The words a full fleet tunnel says about itself: the orb's note, the headline, and a
 * clause on the status line, drawn from [SessionWord].
 *
 * The facts arrive with the [TunnelState]; states that carry none get null.
 */
object FleetWords {
    /** The orb's note, or null when the state carries no fleet facts. */
    fun orb(state: TunnelState, failureShown: Boolean = false): String? {
        // A non-null note also makes FleetFace.busy true, so here only Connecting and Connected
        // states can mark the face busy.
        val fleet = fleetOf(state) ?: return null
        return SessionWord.orb(report(state, fleet), failureShown, systemStatus(state, fleet))
    }

    /** The status line's clause. Null when the state carries no fleet facts. */
    fun status(state: TunnelState, failureShown: Boolean = false): String? {
        val fleet = fleetOf(state) ?: return null
        // The orb note is recomputed with the same failureShown, so status and orb agree.
        return SessionWord.status(
            false,
            failureShown,
            false,
            false,
            systemStatus(state, fleet),
            orb(state, failureShown),
        )
    }

    /** The tunnel's headline for a status. */
    fun headline(status: String): String = ConnectHero.headline(status)

    /**
     * The connecting status in title case, with "Waiting for network" for any status
     * that mentions waiting for the network.
     */
    fun connectionStatus(status: String): String = when {
        "waiting for network" in status -> "Waiting for network"
        else -> status.split(" ").joinToString(" ") { word ->
            word.lowercase().replaceFirstChar { it.titlecase(Locale.ROOT) }
        }
    }

    /** The trunk line's clause: which row the tunnel is building, and over what trunk. */
    fun row(fleet: FleetFacts): String =
        "row ${fleet.row} · ${ConnectionDetails.name(fleet.road)}"

    /**
     * Only Connecting and Connected carry fleet facts. Every other state yields null, which each
     * word here passes on.
     */
    fun fleetOf(state: TunnelState): FleetFacts? = when (state) {
        is TunnelState.Connecting -> state.fleet
        is TunnelState.Connected -> state.fleet
        else -> null
    }

    /**
     * A Connected tunnel always reads Connected. A Connecting one reads Connecting only while the
     * fleet phase is Connecting; otherwise it reads Connected.
     */
    private fun systemStatus(state: TunnelState, fleet: FleetFacts): SessionDesk.SystemStatus = when {
        state is TunnelState.Connected -> SessionDesk.SystemStatus.Connected
        fleet.phase == FleetSessionReport.Phase.Connecting -> SessionDesk.SystemStatus.Connecting
        else -> SessionDesk.SystemStatus.Connected
    }

    /** The tunnel's facts laid out as a session report. */
    internal fun report(state: TunnelState, fleet: FleetFacts): FleetSessionReport {
        val connecting = state as? TunnelState.Connecting
        // Id and name come from whichever of the two states this is. Any other state gets 0 and an
        // empty name.
        val serverId = connecting?.serverID ?: (state as? TunnelState.Connected)?.serverID ?: 0L
        val name = connecting?.name ?: (state as? TunnelState.Connected)?.name ?: ""
        return FleetSessionReport(
            serverId,
            name,
            fleet.phase,
            fleet.row,
            fleet.rows,
            fleet.road,
            null,
            0,
            null,
            null,
            null,
            null,
            null,
            Instant.EPOCH,
        )
    }
}
