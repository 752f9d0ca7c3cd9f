package com.valsalia.core.logic

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.flagFor

/**
 * Pure model for the dashboard's routing tile.
 */
data class RoutingTileFacts(
    /** Large headline value, such as "Everything" or "Russian sites". */
    val viaVPN: String,
    /** Secondary bypass value shown as "around". */
    val around: String?,
    val aroundFlag: String?,
    val end: End,
    val live: Boolean,
    /** Sentence used by assistive technology. */
    val spoken: String,
) {
    /** Where the tile shows the traffic ending up. */
    sealed interface End {
        data class Flag(val flag: String) : End
        data object Vpn : End
        data object Home : End
    }

    companion object {
        const val everythingLabel: String = "Everything"

        fun build(
            mode: RussianRouting,
            live: Boolean,
            isHome: Boolean = false,
            countryCode: String = "",
        ): RoutingTileFacts {
            // A flag is shown only while live and not at home; off mode stays VPN.
            val flagForEnd = if (live && !isHome) flagFor(countryCode) else null
            // Order matters: off always shows VPN even at home, home beats any flag, and a country
            // without a flag falls back to VPN.
            val end = when {
                !live -> End.Vpn
                isHome -> End.Home
                flagForEnd != null -> End.Flag(flagForEnd)
                else -> End.Vpn
            }
            // This when is an expression, so it must stay exhaustive; a new routing mode needs its
            // own labels here.
            val (viaVPN, around, spoken) = when (mode) {
                RussianRouting.Everything -> Triple(
                    everythingLabel,
                    null,
                    "Everything goes through the VPN",
                )
                RussianRouting.AllButRussia -> Triple(
                    "Everything else",
                    "Russian sites",
                    "Russian sites go around the VPN, everything else goes through it",
                )
                RussianRouting.OnlyRussia -> Triple(
                    "Russian sites",
                    "Everything else",
                    "Only Russian sites go through the VPN, everything else goes around it",
                )
            }
            // The RU flag goes with "around" only when that value is Russian sites; while off, the
            // spoken sentence becomes "VPN off." plus the mode title.
            return RoutingTileFacts(
                viaVPN = viaVPN,
                around = around,
                aroundFlag = if (mode == RussianRouting.AllButRussia) flagFor("RU") else null,
                end = end,
                live = live,
                spoken = if (!live) "VPN off. ${mode.title}" else spoken,
            )
        }
    }
}
