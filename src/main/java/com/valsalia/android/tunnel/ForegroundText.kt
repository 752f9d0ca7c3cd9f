package com.valsalia.android.tunnel

/**
 * `() -> String` reference to [ValsaLiaVpnService.notForegroundText]; the gate itself is [ForegroundCheck].
 */
internal class ForegroundText(private val service: ValsaLiaVpnService) : () -> String {
    /**
     * The text is fetched fresh on each call, never stored by this wrapper.
     */
    override fun invoke(): String {
        return service.notForegroundText()
    }
}
