package com.valsalia.android.tunnel

/** An instance method reference to [ValsaLiaVpnService.goForeground] (the foreground gate). */
internal class ConnectWalkGoForeground(private val service: ValsaLiaVpnService) : () -> Boolean {
    /**
     * Re-runs goForeground on each call and returns its Boolean unchanged.
     */
    override fun invoke(): Boolean {
        return service.goForeground()
    }
}
