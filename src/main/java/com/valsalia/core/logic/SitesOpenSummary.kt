package com.valsalia.core.logic

import com.valsalia.core.models.ResourceSweep
import java.time.Instant

/**
 * What the "Is anything blocked?" widget shows. Pure: each bar is its own sweep's count over
 * its own sweep's total, never one rescaled against the other.
 */
data class SitesOpenSummary(
    val direct: Bar,
    val tunnel: Bar,
    /** The one-line conclusion under the bars. */
    val caption: String,
    val captionTone: CaptionTone,
    val isChecking: Boolean,
    /** When the direct sweep started, if it is from a past session. */
    val directMeasuredAt: Instant?,
) {
    data class Bar(val label: String, val value: String, val fraction: Double, val tone: Tone)

    /**
     * [All] means every site answered in a completed sweep; [None] means a completed tunnel
     * sweep in which nothing answered. A bar still filling is [Checking] and never takes
     * either of those.
     */
    enum class Tone { Unmeasured, Checking, Some, All, None }

    /** The kind of finding the caption reports; computed with the string, never re-derived
     * from its words. */
    enum class CaptionTone { Plain, Good, Bad }

    companion object {
        const val directLabel = "Without VPN"
        const val tunnelLabel = "Through VPN"
        const val dash = "—" // em dash: the "not measured" mark

        fun build(
            direct: ResourceSweep?,
            tunnel: ResourceSweep?,
            connected: Boolean,
            isChecking: Boolean,
            directIsFromThisSession: Boolean,
        ): SitesOpenSummary {
            // While checking, the in-flight mark goes to the direct bar until a tunnel sweep
            // exists, then moves to the tunnel bar. Both bars are never marked checking at once.
            val directBar = bar(directLabel, direct, inFlight = isChecking && tunnel == null, zeroIsTheNodes = false)
            val tunnelBar = bar(tunnelLabel, tunnel, inFlight = isChecking && tunnel != null, zeroIsTheNodes = true)
            val conclusion = conclusion(direct, tunnel, connected, isChecking)
            return SitesOpenSummary(
                direct = directBar,
                tunnel = tunnelBar,
                caption = conclusion.first,
                captionTone = conclusion.second,
                isChecking = isChecking,
                // Only a sweep surviving from a past session gets its time shown.
                directMeasuredAt = if (directIsFromThisSession) null else direct?.startedAt,
            )
        }

        private fun bar(
            label: String,
            sweep: ResourceSweep?,
            inFlight: Boolean,
            zeroIsTheNodes: Boolean,
        ): Bar {
            // A total of zero or less is unmeasured, which also keeps the division below from
            // dividing by zero.
            if (sweep == null || sweep.total <= 0) return Bar(label, dash, 0.0, Tone.Unmeasured)
            // Seven answers out of ten fills the bar to 0.7, whatever tone follows.
            val fraction = sweep.okCount.toDouble() / sweep.total
            return when {
                // Mid-sweep: count what has happened, state no outcome.
                inFlight || sweep.settledCount < sweep.total ->
                    Bar(label, "${sweep.okCount} of ${sweep.total}…", fraction, Tone.Checking)

                sweep.okCount == sweep.total -> Bar(label, "All", fraction, Tone.All)

                // Zero through the tunnel points at the node; zero on the direct bar is just
                // "none of them answered".
                sweep.okCount == 0 && zeroIsTheNodes ->
                    Bar(label, "${sweep.okCount} of ${sweep.total}", fraction, Tone.None)

                else -> Bar(label, "${sweep.okCount} of ${sweep.total}", fraction, Tone.Some)
            }
        }

        /** The caption for the two bars, plus the tone it speaks in. */
        private fun conclusion(
            direct: ResourceSweep?,
            tunnel: ResourceSweep?,
            connected: Boolean,
            isChecking: Boolean,
        ): Pair<String, CaptionTone> = when {
            // While checking, the caption names no finding, even from a previous sweep.
            isChecking -> "Checking…" to CaptionTone.Plain
            tunnel != null && tunnel.total > 0 ->
                when {
                    // Zero through the tunnel is Bad regardless of the direct bar.
                    tunnel.okCount == 0 -> "The node has no internet" to CaptionTone.Bad
                    direct != null && direct.total > 0 ->
                        when {
                            // Raw counts are compared, not fractions. Tunnel 8 and direct 5 gives
                            // "VPN opens 3 more", and tunnel 4 with direct 6 gives "2 fewer open
                            // through the VPN".
                            tunnel.okCount - direct.okCount > 0 ->
                                "VPN opens ${tunnel.okCount - direct.okCount} more" to CaptionTone.Good
                            tunnel.okCount - direct.okCount < 0 ->
                                "${direct.okCount - tunnel.okCount} fewer open through the VPN" to CaptionTone.Plain
                            // Reached only when the counts are equal. Both sweeps complete reads
                            // as nothing blocked; otherwise it is the same count either way.
                            tunnel.okCount == tunnel.total && direct.okCount == direct.total ->
                                "Nothing is blocked here" to CaptionTone.Plain
                            else -> "The same with and without the VPN" to CaptionTone.Plain
                        }
                    else -> "Not measured without the VPN here" to CaptionTone.Plain
                }
            // No usable tunnel sweep, so only the direct one can speak.
            direct != null && direct.total > 0 ->
                when {
                    direct.okCount == direct.total -> "Nothing is blocked here" to CaptionTone.Plain
                    // Connected but not yet swept through the tunnel; disconnected asks the user
                    // to connect.
                    connected -> "Not measured through the VPN yet" to CaptionTone.Plain
                    else -> "Connect to compare" to CaptionTone.Plain
                }
            else -> "Not measured yet" to CaptionTone.Plain
        }
    }
}
