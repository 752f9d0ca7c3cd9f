package com.valsalia.android.tunnel

/** An instance method reference to [ValsaLiaVpnService.watchRoad]. */
internal class WatchRoadRef(private val service: ValsaLiaVpnService) : ((Boolean) -> Unit) -> AutoCloseable {
    /**
     * Nothing here closes the returned handle; the invoker holds it.
     */
    override fun invoke(p1: (Boolean) -> Unit): AutoCloseable {
        return service.watchRoad(p1)
    }
}
