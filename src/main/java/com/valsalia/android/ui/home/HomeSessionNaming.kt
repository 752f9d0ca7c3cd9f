package com.valsalia.android.ui.home

import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.core.models.HomeNode
import com.valsalia.core.models.HomeOutcome

/**
 * How the screen words the home the session runs on.
 */
object HomeSessionNaming {
    const val CAPTION = "Home node"
    /**
     * One code point written as two UTF-16 escapes, so the string's length is 2.
     */
    const val HOUSE = "\ud83c\udfe0"

    /** A home's name with the house mark in front. */
    fun title(name: String): String = "$HOUSE $name"

    /**
     * About the home the session runs on, or null when it runs on a fleet node
     * and there is nothing at home to name.
     *
     * [live] is true while the session is connecting or up on the home; with no
     * session the chosen home is named and [live] is false. [name] is what to
     * call it while connected or connecting, falling back to its place.
     */
    fun shown(state: TunnelState, chosen: HomeNode?): ShownHome? =
        when (val target = (state as? TunnelState.Connected)?.target
            ?: (state as? TunnelState.Connecting)?.target) {
            is TunnelTarget.Home -> ShownHome(target.nodeID, liveName(state), live = true)
            is TunnelTarget.Fleet -> null
            // Only Connected and Connecting yield a target, so Error, idle and every other state
            // land here and name the chosen home, never live.
            null -> chosen?.let { ShownHome(it.id, it.name, live = false) }
        }

    /** The home's own name, or its place when the name is blank. */
    private fun liveName(state: TunnelState): String = when (state) {
        is TunnelState.Connected -> state.name.ifBlank { state.place }
        is TunnelState.Connecting -> state.name.ifBlank { state.place }
        else -> ""
    }

    /** The outcome of a connection to a home, or null when the target is not a home. */
    fun outcomeOf(state: TunnelState): HomeOutcome? = (
        (state as? TunnelState.Connecting)?.takeIf { it.target is TunnelTarget.Home }?.outcome
            ?: (state as? TunnelState.Error)?.takeIf { it.target is TunnelTarget.Home }?.outcome
        )?.let { HomeOutcome(it) }

    /**
     * Which home, what to call it, and whether the session runs on it.
     */
    data class ShownHome(
        val nodeID: String,
        val name: String,
        val live: Boolean,
    )
}
