/*
 * Adapts the link's refresh call to a plain function type, so callers can pass it on without
 * holding a TunnelLink.
 */
package com.valsalia.android.ui

import com.valsalia.android.tunnel.TunnelLink

/** [TunnelLink.carryRefresh] as a function value. */
internal class TunnelCarryRefresh(
    private val receiver: TunnelLink,
) : (String, (String?) -> Unit) -> Unit {
    override fun invoke(
        channel: String,
        answer: (String?) -> Unit,
    ) {
        receiver.carryRefresh(channel, answer)
    }
}
