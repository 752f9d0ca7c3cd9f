package com.valsalia.android.tunnel

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.config.TunnelRoutes

/** The split part of the tunnel plan: the routing asked for and the Russian networks it works with. */
data class PlanSplit(
    val routing: RussianRouting,
    /** Russian networks the plan lists. */
    val russian: List<String>,
    /** Russian networks actually handed to the system. */
    val applied: List<String>,
    /** Why the split does nothing, or null when it works. */
    val inertReason: String?,
) {
    /** What actually runs: with no applied networks, everything goes through the tunnel. */
    val effective: RussianRouting
        get() = if (applied.isEmpty()) RussianRouting.Everything else routing
    /**
     * Follows effective, not routing, so a split with no applied networks also sends IPv6 through
     * the tunnel.
     */
    val ipv6Direct: Boolean
        get() = ipv6Direct(effective)

    /** The log never prints the networks themselves, only their counts. */
    override fun toString() =
        "PlanSplit(routing=${routing.rawValue}, effective=${effective.rawValue}," +
            " listed=${russian.size}, applied=${applied.size}, inert=${inertReason != null})"

    companion object {
        /** Everything goes through the tunnel; no list is needed. */
        val everything: PlanSplit = PlanSplit(RussianRouting.Everything, emptyList(), emptyList(), null)

        /** Whether IPv6 bypasses the tunnel: only for OnlyRussia. */
        fun ipv6Direct(effective: RussianRouting): Boolean = effective == RussianRouting.OnlyRussia

        /**
         * The API check runs before usesList, so AllButRussia on older Android always ends inert
         * with a reason.
         */
        fun of(asked: RussianRouting, russian: List<String>, sdkInt: Int): PlanSplit {
            // "VPN except Russian sites" needs API 33 or newer.
            if (asked == RussianRouting.AllButRussia && sdkInt < 33)
                // Not the shared everything value, because this one carries the reason for the
                // user.
                return PlanSplit(RussianRouting.Everything, emptyList(), emptyList(),
                    "VPN except Russian sites needs Android 13 or newer — everything is going " +
                        "through the VPN.")
            // Modes that need no list drop any networks passed and have no inert reason.
            if (!asked.usesList) return everything
            val applied = RouteInstall.russianForTheSystem(TunnelRoutes.appliedRussian(asked, russian))
            // Both lists get the system-ready networks, so listed and applied counts are always
            // equal here.
            return PlanSplit(asked, applied, applied, TunnelRoutes.inertReason(asked, applied.size))
        }

        /** The list could not be read: the mode is kept, no network is applied. */
        fun listRefused(asked: RussianRouting): PlanSplit = PlanSplit(
            asked, emptyList(), emptyList(),
            TunnelPlan.listRefusedReason(asked),
        )
    }
}
