package com.valsalia.android.tunnel

/**
 * The routes a session installs, the DNS servers it uses inside the tunnel,
 * and an optional address. Null where no address was given.
 */
class SessionRoutes(
    val install: RouteInstall,
    val dns: List<String>,
    val address: String? = null,
) {
    /**
     * Only counts and whether an address is set, so a logged value never shows routes, DNS servers
     * or the address.
     */
    override fun toString(): String =
        "SessionRoutes(add=${install.add.size}, exclude=${install.exclude.size}, " +
            "dns=${dns.size}, address=${if (address != null) "set" else "none"})"
}
