package com.valsalia.android.tunnel

/** An instance method reference to [TrafficDeskHost.ask]. */
internal class AskHostRef(private val host: TrafficDeskHost) : ((SessionCounters) -> Unit) -> Unit {
    /**
     * The callback is handed to host.ask as is; when it runs is up to host.
     */
    override fun invoke(p1: (SessionCounters) -> Unit) {
        host.ask(p1)
    }
}
