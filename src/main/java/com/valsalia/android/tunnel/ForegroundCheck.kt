package com.valsalia.android.tunnel

/** An instance method reference to [ValsaLiaVpnService.goForeground] (the foreground gate). */
internal class ForegroundCheck(private val service: ValsaLiaVpnService) : () -> Boolean {
    /**
     * Each call asks the service again; the result is never cached here.
     */
    override fun invoke(): Boolean {
        return service.goForeground()
    }
}
