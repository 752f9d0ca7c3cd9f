package com.valsalia.android.surfaces

import android.content.Context
import com.valsalia.android.tunnel.FleetFacts
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelStatus
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.core.logic.FleetSessionReport
import com.valsalia.core.logic.SessionFacts
import java.time.Instant

/**
 * Reads the tunnel and turns it into the facts the surfaces show.
 */
object SessionReader {
    /** Read the live tunnel. Never `null`: absent is not an error. */
    fun read(
        context: Context,
        now: Instant = Instant.now(),
    ): SessionFacts.Reading = reading(TunnelStatus.read(context))

    /**
     * Read a state that the caller has already read.
     */
    fun read(
        context: Context,
        state: TunnelState,
    ): SessionFacts.Reading = reading(state)

    internal fun reading(state: TunnelState): SessionFacts.Reading {
        // This is worked out once before the branch, so Connected and Connecting follow the same
        // rule for which phase shows.
        val phase = ladderUp(state)
        return when (state) {
            is TunnelState.Connected ->
                SessionFacts.Reading(
                    up = true,
                    nodeName = state.name,
                    country = state.country,
                    countryCode = state.countryCode,
                    startedAt = Instant.ofEpochMilli(state.since),
                    isHome = state.target is TunnelTarget.Home && SessionFacts.isHome(state.name),
                    russianRouting = state.russianRouting,
                    aiMode = aiMode(state.target, state.fleet),
                    waitingForNetwork = state.target !is TunnelTarget.Home && state.waitingForNetwork,
                    ladder = phase,
                )
            // A connecting tunnel only counts as up while it is in a phase worth showing.
            is TunnelState.Connecting ->
                if (phase == null) {
                    // With no phase worth showing, a connecting tunnel reads exactly as down, with
                    // an empty name.
                    SessionFacts.Reading(false, "")
                } else {
                    // Only name, AI mode and phase are given while connecting; country, since and
                    // routing are not set here.
                    SessionFacts.Reading(
                        up = true,
                        nodeName = state.name,
                        aiMode = aiMode(state.target, state.fleet),
                        ladder = phase,
                    )
                }
            else -> SessionFacts.Reading(false, "")
        }
    }

    /**
     * Which phase to show, `null` for none: `Testing` only while connecting, `Reconnecting`
     * while connecting or connected.
     */
    internal fun ladderUp(state: TunnelState): FleetSessionReport.Phase? {
        // A missing fleet, or any state other than these two, gives no phase.
        val phase = when (state) {
            is TunnelState.Connecting -> state.fleet?.phase
            is TunnelState.Connected -> state.fleet?.phase
            else -> null
        }
        return when {
            // Testing shows only mid-connect; a Connected state still carrying Testing shows
            // nothing.
            phase == FleetSessionReport.Phase.Testing && state is TunnelState.Connecting -> phase
            // Reconnecting shows in both states, and every other phase falls through to null.
            phase == FleetSessionReport.Phase.Reconnecting -> phase
            else -> null
        }
    }

    /**
     * AI mode needs a fleet that says so, and never applies to the home target.
     */
    private fun aiMode(
        target: TunnelTarget,
        fleet: FleetFacts?,
    ): Boolean = target !is TunnelTarget.Home && fleet?.ai == true
}
