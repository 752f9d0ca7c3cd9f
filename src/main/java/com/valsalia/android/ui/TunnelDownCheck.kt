package com.valsalia.android.ui

import com.valsalia.android.tunnel.TunnelState

/**
 * Whether the tunnel is down: no live process is claimed, and the state is no older than the
 * moment the disconnect was asked for.
 */
internal fun TunnelState.isTunnelDown(askedAt: Long): Boolean =
    !claimsLiveProcess && since >= askedAt
