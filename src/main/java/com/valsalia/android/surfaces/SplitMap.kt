/*
 * Turns a routing choice into the words, spoken line and far-end marker that a surface shows for a
 * split tunnel, and checks whether a height in dp has room for it. split builds the Split, while
 * needDp and fits size the space it needs on their own.
 */
package com.valsalia.android.surfaces

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.flagFor
import kotlin.math.max

/**
 * Where traffic goes, in plain words. Per category, not per site.
 */
object SplitMap {

    data class Split(
        val viaVPN: String,
        val around: String,
        val aroundFlag: String?,
        val spoken: String,
        val end: End,
    )

    /** How the far end is drawn: the exit country's flag, a plain VPN end, or the home server. */
    sealed interface End {
        data class Flag(val flag: String) : End
        data object Vpn : End
        data object Home : End
    }

    const val FIXED_DP = 101f
    const val STATUS_LINE_DP = 18f
    const val TEXT_DP = 60f

    /**
     * Font scales below 1 count as 1. For example, scale 1.3 with 2 status lines gives (18 + 60) ×
     * 1.3 + 101 = 202.4 dp.
     */
    fun needDp(fontScale: Float, statusLines: Int): Float =
        (STATUS_LINE_DP * (statusLines - 1) + TEXT_DP) * max(fontScale, 1f) + FIXED_DP

    fun fits(heightDp: Float, fontScale: Float, statusLines: Int): Boolean =
        heightDp >= needDp(fontScale, statusLines)

    fun split(routing: RussianRouting, isHome: Boolean, code: String?): Split? {
        // Home wins over any country code; a code with no flag falls back to a plain VPN end.
        val end = when {
            isHome -> End.Home
            else -> flagFor(code)?.let { End.Flag(it) } ?: End.Vpn
        }
        return when (routing) {
            // Sending everything through the VPN is no split, so there is nothing to show.
            RussianRouting.Everything -> null
            RussianRouting.AllButRussia -> Split(
                viaVPN = "Everything else",
                around = "Russian sites",
                aroundFlag = flagFor("RU"),
                spoken = "Russian sites go around the VPN, everything else goes through it",
                end = end,
            )
            // The traffic going around is not one country, so it has no flag.
            RussianRouting.OnlyRussia -> Split(
                viaVPN = "Russian sites",
                around = "Everything else",
                aroundFlag = null,
                spoken = "Only Russian sites go through the VPN, everything else goes around it",
                end = end,
            )
        }
    }
}
