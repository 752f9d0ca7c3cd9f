package com.valsalia.android.tunnel

/** An instance method reference to [ValsaLiaVpnService.newInterface]. */
internal class NewInterfaceRef(private val service: ValsaLiaVpnService) : (TunnelPlan) -> TunnelFd {
    /**
     * The plan goes to the service unchanged; nothing here keeps the returned TunnelFd.
     */
    override fun invoke(p1: TunnelPlan): TunnelFd {
        return service.newInterface(p1)
    }
}
