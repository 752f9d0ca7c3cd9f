package com.valsalia.android.ui.measure

import com.valsalia.android.tunnel.MeasureRefusal

/**
 * The plain sentences for when the node is reachable but the current measure
 * context cannot carry the through-tunnel measurement.
 */
enum class NotMeasured(val text: String) {
    /** Home has no tunnel — it carries no traffic to measure. */
    HomeCarriesOnlyItself(ThroughWords.HOME_CARRIES_ONLY_ITSELF),

    /** A node is reachable here, but not through the tunnel in this mode. */
    OutsideTunnel(ThroughWords.OUTSIDE_THE_TUNNEL_IN_THIS_MODE),

    /** Reachable, but not measured through the tunnel on this road. */
    OtherRoad(ThroughWords.NOT_ON_THIS_ROAD),

    /** A build that does not measure through the real tunnel. */
    NotInThisBuild(ThroughWords.NOT_IN_THIS_BUILD),
    /**
     * This semicolon ends the entry list. Kotlin needs it because the companion object follows the
     * entries.
     */
    ;

    companion object {
        /**
         * The plain sentence for a [MeasureRefusal] that is the "not measurable
         * here" case, or `null` for any other refusal.
         */
        fun of(refusal: MeasureRefusal): NotMeasured? =
            when (refusal) {
                // HomeCarriesOnlyItself has no refusal here, so of() never returns it and callers
                // must pick it directly. Any refusal other than these three gives null, meaning it
                // is not a "not measurable here" case.
                MeasureRefusal.OutsideTunnel -> OutsideTunnel
                MeasureRefusal.OtherRoad -> OtherRoad
                MeasureRefusal.NotInThisBuild -> NotInThisBuild
                else -> null
            }
    }
}
