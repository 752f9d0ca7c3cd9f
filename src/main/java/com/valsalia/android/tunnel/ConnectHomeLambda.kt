package com.valsalia.android.tunnel

import android.content.Intent

/** Hands the captured connect-home state and a home target to the service's per-target step. */
internal class ConnectHomeLambda(
    private val autoStart: Boolean,
    private val flags: ConnectStart.Flags,
    private val retry: Boolean,
    private val nobodyPressed: Boolean,
    private val intent: Intent,
    private val service: ValsaLiaVpnService,
    private val name: String,
) : (TunnelTarget.Home) -> Any? {
    /**
     * Passes the captured values in constructor order with the target last, and returns whatever
     * the service step gives back unchanged.
     */
    override fun invoke(p1: TunnelTarget.Home): Any? {
        return ValsaLiaVpnService.connectHomeStep(
            autoStart,
            flags,
            retry,
            nobodyPressed,
            intent,
            service,
            name,
            p1
        )
    }
}
