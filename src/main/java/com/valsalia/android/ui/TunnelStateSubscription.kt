package com.valsalia.android.ui

import com.valsalia.android.tunnel.TunnelState

/**
 * Forwards each tunnel state, with its timestamp, to [AppViewModel.onTunnelState].
 */
internal class TunnelStateSubscription(
    private val owner: AppViewModel,
) : (TunnelState, Long) -> Unit {
    /**
     * Passes the state and its timestamp through unchanged, in the order received.
     */
    override fun invoke(state: TunnelState, since: Long) = owner.onTunnelState(state, since)
}
