package com.valsalia.android.tunnel

/**
 * `() -> String` reference to ValsaLiaVpnService.notForegroundText; the gate itself is [ConnectHomeGoForeground].
 */
internal class ConnectHomeForegroundText(private val service: ValsaLiaVpnService) : () -> String {
    /**
     * Fetched anew on every call; this wrapper keeps no text of its own.
     */
    override fun invoke(): String {
        return service.notForegroundText()
    }
}
