package com.valsalia.android.tunnel

/** An instance method reference to [ValsaLiaVpnService.watchNetwork]. */
internal class AutoRetryWatcher(private val service: ValsaLiaVpnService) : (() -> Unit) -> AutoCloseable {
    /**
     * Nothing here closes the returned handle; whoever invokes this owns it.
     */
    override fun invoke(p1: () -> Unit): AutoCloseable {
        return service.watchNetwork(p1)
    }
}
