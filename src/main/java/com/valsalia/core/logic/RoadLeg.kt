package com.valsalia.core.logic

import com.valsalia.core.models.TrafficRecording

sealed interface RoadLeg {
    val caption: String
        get() = when (this) {
            is Answered -> {
                val total = "(${status}, ${NumberText.grouped(ms)} ms)"
                val got = RoadCheck.size(received)

                // Branch order matters: a head-only answer wins over every size check, and the 256
                // KiB case comes before the complete ones.
                when {
                    headOnly -> "head only $total"
                    // 256 KiB or more received without completing
                    !complete && received >= TrafficRecording.roadBodyCap ->
                        "≥ $got of ${RoadCheck.sizeOrUnknown(promised)} $total"

                    // A complete answer shorter than its promised length is still reported as cut
                    // by the branches below.
                    complete && (promised == null || received >= promised) -> {
                        if (promised == null) "whole $got, no length promised $total"
                        else "whole $got $total"
                    }

                    // With no promised length, this is reached only for an incomplete answer under
                    // 256 KiB.
                    promised == null -> "cut at $got, no length promised $total"
                    else -> "cut at $got of ${RoadCheck.size(promised)} $total"
                }
            }

            is Silent -> "silence for ${NumberText.grouped(ms)} ms"
            is NotHTTP -> "not HTTP ($why)"
            is NotMeasured -> "not measured — $why"
            is DnsFailed -> "name did not resolve ($why)"
        }

    data class Answered(
        val status: Int,
        val ms: Int,
        val received: Int,
        // The length the server promised, when it promised anything
        val promised: Int?,
        val complete: Boolean,
        // Only the head of the answer was asked for
        val headOnly: Boolean = false,
    ) : RoadLeg

    // No answer came on that road within ms.
    data class Silent(val ms: Int) : RoadLeg

    data class NotHTTP(val why: String) : RoadLeg

    // Nothing was measured over that road.
    data class NotMeasured(val why: String) : RoadLeg

    data class DnsFailed(val why: String) : RoadLeg
}
