@file:JvmName("TileDecisionKt")

package com.valsalia.android.surfaces

import com.valsalia.android.R
import com.valsalia.android.tunnel.AutoConnect
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.home.HomeSessionNaming
import com.valsalia.core.logic.SessionFacts

fun decideTile(
    reading: SessionFacts.Reading,
    state: TunnelState,
    autoConnectRule: AutoConnect.Verdict,
): TileDecision = when {
    // Checked before the tunnel state, so a live tunnel is decided by always-on alone.
    reading.up -> when {
        // An always-on tunnel is not turned off from the tile.
        (state as? TunnelState.Connected)?.alwaysOn == true ||
            (state as? TunnelState.Connecting)?.alwaysOn == true -> TileDecision.OpenApp
        else -> TileDecision.Disconnect
    }
    // A connect already under way is not started again.
    state is TunnelState.Connecting -> TileDecision.OpenApp
    // The tile connects on its own only when the auto-connect rule allows it.
    autoConnectRule.connects -> TileDecision.Connect
    else -> TileDecision.OpenApp
}

fun tileLook(reading: SessionFacts.Reading): TileLook =
    if (reading.up) {
        val subtitle = if (reading.isHome) {
            HomeSessionNaming.title(reading.nodeName)
        } else {
            SessionWords.word(reading)
        }
        TileLook(true, subtitle, R.drawable.ic_ms_shield_lock_fill)
    } else {
        TileLook(false, "Off", R.drawable.ic_ms_shield_lock)
    }

/**
 * Whether an error that arrived after the press at [sentAt] (for [target], if
 * given) should open the app, while it is still listening within
 * [pendingMs], or be shown as a notice.
 */
fun tileAfter(
    sentAt: Long,
    target: TunnelTarget?,
    state: TunnelState,
    now: Long,
    listening: Boolean,
    pendingMs: Long = 15000L,
): TileAfter {
    // A sentAt of 0 means no press is waiting, and only an error state is owed anything.
    if (sentAt == 0L || state !is TunnelState.Error) return TileAfter.Nothing
    return when {
        // An error from before the press does not belong to it.
        state.since < sentAt -> TileAfter.Nothing
        target != null && state.target != target -> TileAfter.Nothing
        // A clock that went back fails now >= sentAt. With sentAt 1000, now 15999 opens the app,
        // while 16000 gives a notice.
        listening && now >= sentAt && now - sentAt < pendingMs -> TileAfter.OpenApp
        else -> TileAfter.Notice
    }
}
