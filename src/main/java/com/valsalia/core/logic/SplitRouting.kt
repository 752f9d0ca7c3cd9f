package com.valsalia.core.logic

import com.valsalia.core.config.RussianList
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.config.SplitRoutes
import com.valsalia.core.config.TunnelRoutes

/**
 * The split-routing summary, derived with the planner from [TunnelRoutes].
 */
object SplitRouting {

    private const val EVERYTHING_THROUGH = "Everything goes through the VPN"

    /**
     * Everything the UI shows for one routing choice, planned once.
     */
    data class State(
        val routing: RussianRouting,
        /** Russian prefixes that are applied. */
        val russianCount: Int,
        /** Whether the local network stays off the VPN. */
        val lanBypass: Boolean,
        /** Why nothing is split, or null. */
        val inertReason: String?,
    ) {
        /**
         * This is the same figure as russianCount.
         */
        val prefixCount: Int get() = russianCount

        /** Whether any Russian prefix is applied or the local network is bypassed. */
        val isActive: Boolean get() = russianCount > 0 || lanBypass

        val summary: String
            get() = when {
                // Without a reason from the planner, an inactive state reads as everything through
                // the VPN.
                !isActive -> inertReason ?: EVERYTHING_THROUGH
                else -> sentence("$russianCount Russian prefixes")
            }

        /** The shape of [summary] for an active state, with [russian] naming
         *  the prefixes. */
        private fun sentence(russian: String): String {
            val hasRussian = russianCount > 0
            // The "alone go through" wording needs OnlyRussia and at least one prefix. OnlyRussia
            // with none falls to the LAN-only sentence.
            val russians = routing == RussianRouting.OnlyRussia && hasRussian
            // The final branch is reached only with the LAN bypass and no prefixes, because
            // summary calls this only for an active state.
            return when {
                russians && !lanBypass -> "$russian alone go through the VPN"
                russians && lanBypass -> "$russian alone go through the VPN; the local network stays off it"
                hasRussian && !lanBypass -> "$russian stay off the VPN"
                hasRussian && lanBypass -> "$russian and the local network stay off the VPN"
                else -> "The local network stays off the VPN"
            }
        }

        companion object {
            /** No split: everything through the VPN, no prefixes, no local bypass. */
            val none = State(routing = RussianRouting.Everything, russianCount = 0, lanBypass = false, inertReason = null)
        }
    }

    /** Plans the Russian prefixes for [routing] and sums up the result. */
    fun state(routing: RussianRouting, lanBypass: Boolean, groups: SplitRoutes.Groups?): State {
        // The count is of prefixes the planner applies for this routing, not the size of the raw
        // list.
        val applied = TunnelRoutes.appliedRussian(routing, RussianList.union(groups))
        // The inert reason is stored even when the LAN bypass makes the state active. In that case
        // summary ignores it.
        return State(routing, applied.size, lanBypass, TunnelRoutes.inertReason(routing, applied.size))
    }
}
