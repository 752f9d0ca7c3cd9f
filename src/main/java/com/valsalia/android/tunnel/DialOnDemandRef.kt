package com.valsalia.android.tunnel

/** An instance method reference to [ValsaLiaVpnService.dialOnDemand]. */
internal class DialOnDemandRef(private val service: ValsaLiaVpnService) : (AutoConnect.Start) -> Unit {
    /**
     * Passes the Start value to dialOnDemand unchanged; nothing comes back.
     */
    override fun invoke(p1: AutoConnect.Start) {
        service.dialOnDemand(p1)
    }
}
