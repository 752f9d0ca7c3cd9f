package com.valsalia.android.tunnel

/** An instance method reference to [ValsaLiaVpnService.redialHomeAutomatically]. */
internal class AutoRedial(private val service: ValsaLiaVpnService) : (String, Boolean) -> Unit {
    /**
     * Both arguments pass through in the same order, p1 then p2, untouched.
     */
    override fun invoke(p1: String, p2: Boolean) {
        service.redialHomeAutomatically(p1, p2)
    }
}
