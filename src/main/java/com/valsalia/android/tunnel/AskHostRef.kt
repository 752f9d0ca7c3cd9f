package com.valsalia.android.tunnel

/** An instance method reference to [TrafficDeskHost.ask]. */
internal class AskHostRef(private val host: TrafficDeskHost) : ((SessionCounters) -> Unit) -> Unit {
    /**
     * The callback is handed to host.ask; when it runs is up to host, and a reading with no
     * counters reaches it not at all.
     */
    override fun invoke(p1: (SessionCounters) -> Unit) {
        host.ask { it?.let(p1) }
    }
}
