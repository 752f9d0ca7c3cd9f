package com.valsalia.android.tunnel

/** An instance method reference to [ValsaLiaVpnService.onDemandStart]: `() -> Start`. */
internal class OnDemandStartRef(private val service: ValsaLiaVpnService) : () -> AutoConnect.Start? {
    /**
     * Builds nothing itself; each call returns whatever onDemandStart gives.
     */
    override fun invoke(): AutoConnect.Start? {
        return service.onDemandStart()
    }
}
