package com.valsalia.core.logic

/** Another app's VPN holding the default route, read from the route's interfaces. */
object ForeignVPN {
    /** Whether another VPN holds the route, and on which interface, when that is known. */
    data class Verdict(val isPresent: Boolean, val interfaceName: String? = null) {
        /** The other VPN in a log line. */
        val headline: String
            get() = if (interfaceName != null) "another VPN on $interfaceName" else "another VPN"

        /** The line under the status while it holds the route. */
        val sublineText: String
            get() = "Another VPN app is on \u2014 connecting switches it off"

        companion object {
            val None = Verdict(false)
        }
    }

    /**
     * The verdict on a default route: none unless the route is a VPN's and ours is not live, and none when one of
     * the route's interfaces carries one of [ours] (our tunnel's addresses).
     */
    fun detect(routeIsVpn: Boolean, oursIsLive: Boolean, ours: Set<String>, table: InterfaceTable): Verdict {
        if (!routeIsVpn || oursIsLive) return Verdict.None
        val mine = ours.map { it.substringBefore('/') }.toSet()
        if (table.entries.any { e -> (e.ipv4 + e.ipv6).any { it.substringBefore('/') in mine } }) return Verdict.None
        val named = table.entries.firstOrNull { it.isTunnel() } ?: table.entries.firstOrNull()
        return Verdict(true, named?.name)
    }
}
