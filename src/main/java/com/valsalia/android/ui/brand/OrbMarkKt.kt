@file:JvmName("OrbMarkKt")

package com.valsalia.android.ui.brand

import androidx.compose.ui.semantics.SemanticsPropertyKey

import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.ButtonAction
import com.valsalia.android.ui.ButtonModel
import com.valsalia.android.ui.Tone
import com.valsalia.android.ui.session.FleetWords

/** Semantics key carrying the [OrbMark] the orb is currently drawing. */
public val OrbMarkKey: SemanticsPropertyKey<OrbMark> = SemanticsPropertyKey("OrbMark")

/**
 * The mark the button is showing, resolved from its action, the busy and
 * pending flags and its tone.
 */
internal fun orbMark(
    button: ButtonModel,
    busy: Boolean,
    pending: Boolean,
    tone: Tone,
): OrbMark = when (button.action) {
    // Cancel always draws Connecting, whatever the busy and pending flags say.
    ButtonAction.Cancel -> OrbMark.Connecting
    // A pending disconnect outranks busy.
    ButtonAction.Disconnect ->
        if (pending) OrbMark.Disconnecting
        else if (busy) OrbMark.Connecting
        else OrbMark.Connected
    // Busy or pending outrank a failed tone, so Error shows only on an idle Connect button.
    ButtonAction.Connect ->
        if (busy || pending) {
            OrbMark.Connecting
        } else if (tone == Tone.Failed) {
            OrbMark.Error
        } else {
            OrbMark.Idle(hasTarget = button.hasTarget)
        }
}

/** The hero's progress fraction, or null when the state has no fleet facts. */
internal fun heroRing(state: TunnelState): Double? = FleetWords.fleetOf(state)?.progress
