package com.valsalia.android.ui.measure

/**
 * The sentences for a measurement that is **not measurable here**, rendered via
 * [NotMeasured]. The node is reachable, but the current measure context cannot
 * carry the through-tunnel measurement.
 */
object ThroughWords {
    /**
     * Each constant is the text of exactly one NotMeasured entry. Editing one changes what that
     * entry shows.
     */
    const val HOME_CARRIES_ONLY_ITSELF =
        "This home node carries only itself — nothing travels through it to measure."
    const val OUTSIDE_THE_TUNNEL_IN_THIS_MODE =
        "Outside the tunnel in this mode — not measured through the VPN."
    const val NOT_ON_THIS_ROAD =
        "Not measured through the VPN on this road."
    const val NOT_IN_THIS_BUILD =
        "Not measured through the VPN in this build."
}
