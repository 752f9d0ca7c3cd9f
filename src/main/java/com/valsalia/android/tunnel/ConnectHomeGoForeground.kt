package com.valsalia.android.tunnel

/** An instance method reference to [ValsaLiaVpnService.goForeground] (the foreground gate). */
internal class ConnectHomeGoForeground(private val service: ValsaLiaVpnService) : () -> Boolean {
    /**
     * Same gate as ForegroundCheck; each call re-runs goForeground on the service.
     */
    override fun invoke(): Boolean {
        return service.goForeground()
    }
}
