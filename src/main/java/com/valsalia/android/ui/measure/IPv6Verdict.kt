package com.valsalia.android.ui.measure

import com.valsalia.core.logic.IPv6LeakProbe

/**
 * The client-side IPv6 verdict line. A leak reads as [DIRECT] when IPv6 leaves directly
 * (`PlanSplit.ipv6Direct`), otherwise as [BLOCKED]; every other reading defers to
 * [IPv6LeakProbe.line].
 */
object IPv6Verdict {
    const val BLOCKED =
        "ipv6: on this road, and blocked by the system under the tunnel — nothing leaves by it"
    const val DIRECT =
        "ipv6: leaves directly — VPN only for Russian sites; the world sees a v6 address (not recorded)"

    /**
     * The verdict line. Every reading but a leak defers to [IPv6LeakProbe.line]; a leak depends on
     * [ipv6Direct].
     */
    fun line(
        reading: IPv6LeakProbe.Reading,
        ipv6Direct: Boolean,
    ): String =
        when {
            // The leak check comes first, so ipv6Direct only matters for Leaves. Every other
            // reading gets `true` regardless.
            reading !is IPv6LeakProbe.Reading.Leaves -> IPv6LeakProbe.line(reading, true)
            ipv6Direct -> DIRECT
            else -> BLOCKED
        }
}
