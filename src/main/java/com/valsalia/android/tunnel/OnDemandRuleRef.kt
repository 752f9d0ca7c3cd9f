package com.valsalia.android.tunnel

/**
 * An instance method reference to [ValsaLiaVpnService.onDemandRule] (the rule): `() -> Verdict`.
 */
internal class OnDemandRuleRef(private val service: ValsaLiaVpnService) : () -> AutoConnect.Verdict {
    /**
     * Asks the service afresh on each call; the verdict is never cached here.
     */
    override fun invoke(): AutoConnect.Verdict {
        return service.onDemandRule()
    }
}
