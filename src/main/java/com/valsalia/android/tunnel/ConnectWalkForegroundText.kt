/*
 * Lets string-supplier callers read the service's not-foreground message.
 */
package com.valsalia.android.tunnel

/**
 * `() -> String` reference to ValsaLiaVpnService.notForegroundText.
 */
internal class ConnectWalkForegroundText(private val service: ValsaLiaVpnService) : () -> String {
    override fun invoke(): String {
        // Reads afresh on every call; nothing is cached here.
        return service.notForegroundText()
    }
}
