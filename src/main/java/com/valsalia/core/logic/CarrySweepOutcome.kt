package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarrySweep

/** What a sweep produced, as decided by the measurement stage. */
sealed interface CarrySweepOutcome {
    /** The sweep has something to say about the fleet, or was for a single node. */
    data object Evidence : CarrySweepOutcome

    /** A whole-fleet sweep asked nodes but learned nothing about the fleet. */
    data object Blackout : CarrySweepOutcome

    /** A whole-fleet sweep asked no node, and says why. */
    data class Withheld(val reason: String) : CarrySweepOutcome

    /** The network answered TLS in the nodes' place, so the whole read is void. */
    data class Intercepted(val reason: String) : CarrySweepOutcome

    companion object {
        /** Decide what a sweep produced. */
        fun classify(only: Long?, sweep: NodeCarrySweep): CarrySweepOutcome = when {
            // Checked first, so interception overrides every other outcome, even for a single-node
            // sweep.
            NodeCarryEvidence.tlsIntercepted(sweep) ->
                Intercepted(reason = "the network answers TLS in the nodes' place")
            // A sweep for a single node skips the fleet checks and is Evidence unless intercepted.
            only == null && !NodeCarryEvidence.saysAnythingAboutTheFleet(sweep) ->
                if (!NodeCarryEvidence.askedAnyNode(sweep)) {
                    Withheld(reason = whyNothingLeft(sweep))
                } else {
                    Blackout
                }
            else -> Evidence
        }

        /**
         * Why a pass asked no node: only the node in use was listed, or a step
         * on this device declined as `Ours`, or the summary's withheld reason,
         * or else no probe left the device.
         */
        internal fun whyNothingLeft(sweep: NodeCarrySweep): String {
            // The active row is never asked, so only the other rows can explain why nothing went
            // out.
            val skipped = sweep.rows.filter { !it.isActive }
            if (skipped.isEmpty()) {
                return "the only node listed is the one in use, and it is left alone"
            }
            for (row in skipped) {
                // Rows go in list order and steps in enum order, and the first Ours found sets the
                // reason.
                for (step in NodeCarryStep.entries) {
                    val result = row.steps[step] ?: continue
                    if (result.state == NodeCarryState.Ours) {
                        // An empty detail falls back to the word, then to "no road".
                        val why = if (result.detail.isEmpty()) {
                            result.word ?: "no road"
                        } else {
                            result.detail
                        }
                        return "this device could not measure — $why"
                    }
                }
            }
            // Reached only when no skipped row has a step in the Ours state.
            return NodeCarrySummary.withheldReason(sweep)
                ?: "no probe left this device"
        }
    }
}
