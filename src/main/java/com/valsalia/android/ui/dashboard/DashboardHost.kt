/*
 * Declares the callbacks a dashboard view model uses to report tunnel, server, account, sign-out
 * and gesture events to its host, and a few values it reads back. Every member except planPreview
 * and onSignedOut has a default, so a host overrides only what it needs; most defaults do nothing.
 */
package com.valsalia.android.ui.dashboard

import com.valsalia.android.tunnel.FleetSweepHands
import com.valsalia.android.tunnel.RecordingAnswer
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.core.models.MeInfo

/**
 * What the dashboard's view model reports to and reads from its host.
 */
interface DashboardHost {
    /**
     * The default setter discards the value, so the getter keeps returning the empty string unless
     * both are overridden.
     */
    var nodeQuery: String
        get() = ""
        set(_) {}

    val currentASN: Long?
        get() = null

    val planPreview: String?

    /** Hears a tunnel state along with its press; by default only the state is noted. */
    fun noteTunnelWord(state: TunnelState, press: Long) {
        // A host that overrides only noteTunnelState still hears states that arrive through this
        // call.
        noteTunnelState(state)
    }

    fun noteAccount(info: MeInfo) {}

    fun noteAiHost(host: AiHost) {}

    fun noteAppInFront(inFront: Boolean) {}

    fun noteCarryMoved(moved: FleetSweepHands.Moved) {}

    fun noteConnectPressed(target: TunnelTarget?, sentAt: Long) {}

    fun noteDisconnectPressed() {}

    fun noteDisconnectSent(sentAt: Long) {}

    fun noteListPulled() {}

    fun noteMainScreenPulled() {}

    fun noteServersFailed() {}

    fun noteServersLanded() {}

    fun noteSplitRoutesChanged() {}

    fun noteTunnelFirstWord(state: TunnelState) {}

    fun noteTunnelLost() {}

    /**
     * The host receives the start and stop functions themselves; each takes a number and a
     * callback that is handed an answer or null.
     */
    fun noteTunnelRecordingLine(
        start: (Double, (RecordingAnswer?) -> Unit) -> Unit,
        stop: (Double, (RecordingAnswer?) -> Unit) -> Unit,
    ) {}

    fun noteTunnelState(state: TunnelState) {}

    fun noteTunnelSweepLine(line: (String, (String?) -> Unit) -> Unit) {}

    fun onCleared() {}

    fun onSignedOut()

    fun onSignOutUnfinished(error: String?) {}

    fun stopTheSweepForADial() {}
}
