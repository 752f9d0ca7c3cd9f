package com.valsalia.android.tunnel

/**
 * An instance method reference to [ValsaLiaVpnService.alwaysOnNow] (`() -> Boolean`).
 */
internal class AlwaysOnNowRef(private val service: ValsaLiaVpnService) : () -> Boolean {
    /**
     * Reads the service on each call; the answer is never stored here.
     */
    override fun invoke(): Boolean {
        return service.alwaysOnNow()
    }
}
