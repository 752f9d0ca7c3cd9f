package com.valsalia.core.config

/**
 * The computed tunnel route sets for one connect, pairing the in-tunnel [included] + [excluded]
 * prefixes with the user-facing [russian] list (the "shown" list, already normalized into both) and an
 * optional [inertReason] for the honest-UI explanation. Produced by [compute].
 */
data class TunnelRoutes(
    val included: List<String>,
    val excluded: List<String>,
    val russian: List<String>,
    val inertReason: String?,
) {
    companion object {

        /**
         * Computes the route sets for one connect; see the type doc. Total and platform-free — every
         * input is sanitized/normalized here.
         *
         * @param routing the resolved Russian-routing mode; [russian] is the list it applies to.
         * @param russian the user's full Russian-site CIDR list.
         * @param serverIncluded the server-populated `includedPrefixes` catalog — the tunnel's allowed
         *   set in [RussianRouting.Everything] / [RussianRouting.AllButRussia]; ignored for
         *   [RussianRouting.OnlyRussia], which routes exactly [russian].
         * @param dns the tunnel's DNS servers. Under [RussianRouting.OnlyRussia] their addresses are
         *   force-included so the in-tunnel resolver stays reachable.
         * @param lanBypass whether to add the local-network bypass.
         * @param controlPlaneExclusions server-supplied control-plane exclusions, sanitized here so a
         *   poisoned entry can never route its own control plane into the tunnel.
         * @param carriesIPv6 whether the tunnel carries IPv6. When it does not, any IPv6 entry in the
         *   computed sets is dropped.
         */
        fun compute(
            routing: RussianRouting,
            russian: List<String>,
            serverIncluded: List<String>,
            dns: List<String>,
            lanBypass: Boolean,
            controlPlaneExclusions: List<String>,
            carriesIPv6: Boolean,
        ): TunnelRoutes {
            val applied = appliedRussian(routing, russian)
            // The reason comes from the chosen routing, before the fallback below, so it still
            // names the mode the user picked.
            val inert = inertReason(routing, applied.size)
            // A run with nothing to apply falls back to "everything" (an honest, usable tunnel this
            // connect — see `inertReason`), so the route sets must take the Everything branch rather
            // than turn the tunnel into a dead exactly-the-list route. The shown list stays empty.
            val effective = if (applied.isEmpty()) RussianRouting.Everything else routing
            val included = ArrayList<String>()
            val excluded = ArrayList<String>()
            when (effective) {
                RussianRouting.Everything, RussianRouting.AllButRussia -> {
                    // Server entries are only trimmed, with blank ones dropped; only the user list
                    // goes through sanitizedBypass.
                    included += serverIncluded.map { it.trimmingWhitespaces() }.filter { it.isNotEmpty() }
                    if (effective == RussianRouting.AllButRussia) excluded += applied
                }
                // DNS host routes are added only here; in the other modes serverIncluded alone
                // sets what enters the tunnel.
                RussianRouting.OnlyRussia -> included += applied + hostRoutes(dns)
            }
            // LAN and control-plane exclusions apply in every mode, on top of the mode's own sets.
            if (lanBypass) excluded += AllowedIPs.lanV4 + AllowedIPs.lanV6
            excluded += ControlPlaneExclusions.sanitized(controlPlaneExclusions)
            // Filtering last also removes IPv6 DNS host routes, LAN ranges and control-plane
            // entries.
            if (!carriesIPv6) {
                included.removeAll(::isIPv6)
                excluded.removeAll(::isIPv6)
            }
            // The shown list is the applied one, not the raw input, so it is empty whenever inert
            // is set.
            return TunnelRoutes(included, excluded, applied, inert)
        }

        /**
         * The Russian list as it is applied (and shown): the user's sanitized entries for
         * [RussianRouting.AllButRussia] / [RussianRouting.OnlyRussia], empty for
         * [RussianRouting.Everything].
         */
        fun appliedRussian(routing: RussianRouting, russian: List<String>): List<String> =
            if (!routing.usesList) emptyList() else AllowedIPs.sanitizedBypass(russian)

        /**
         * The honest-UI reason the list is not being applied this connect, or `null` when it is.
         * Fires only for the list-using modes with no usable entries, where the tunnel silently
         * behaves like a normal one. The two modes phrase it for what each actually does.
         */
        fun inertReason(routing: RussianRouting, appliedCount: Int): String? = when {
            // The mode check comes first, so a mode that uses no list never gets a reason, even
            // with a count of zero.
            !routing.usesList -> null
            appliedCount != 0 -> null
            routing == RussianRouting.OnlyRussia ->
                "No usable list — everything is going through the VPN."
            else -> "No usable bypass list — everything is going through the VPN."
        }

        /**
         * The DNS servers as host routes: each plain IP literal promoted to its host route (`/32`
         * IPv4, `/128` IPv6). Non-literals are dropped.
         */
        internal fun hostRoutes(dns: List<String>): List<String> = buildList {
            for (raw in dns) {
                val address = raw.trimmingWhitespaces()
                when {
                    PrefixComplement.addressBytes(address, PrefixComplement.Family.V4) != null -> add("$address/32")
                    PrefixComplement.addressBytes(address, PrefixComplement.Family.V6) != null -> add("$address/128")
                }
            }
        }

        /** Whether [prefix] is an IPv6 CIDR. Entries are already-normalized CIDRs, so "has a
         *  colon" is exact. */
        internal fun isIPv6(prefix: String): Boolean = prefix.contains(":")
    }
}
