package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarrySweep

/**
 * Decides which cut from every server is filed and which is shown.
 */
object CarryCutPicture {
    /** The cut to file: [cut] when [wholeFleet] is on and the cut classifies as evidence, otherwise null. */
    fun filed(
        cut: NodeCarrySweep,
        wholeFleet: Boolean,
    ): NodeCarrySweep? =
        if (wholeFleet && CarrySweepOutcome.classify(null, cut) == CarrySweepOutcome.Evidence) cut else null

    /**
     * The cut to paint. With [wholeFleet] on and an earlier cut [before] available, a cut that
     * is withheld or a blackout keeps [before] on screen; evidence or an interception replaces
     * it. In every other case [cut] is shown.
     */
    fun shown(
        cut: NodeCarrySweep,
        before: NodeCarrySweep?,
        wholeFleet: Boolean,
    ): NodeCarrySweep =
        if (wholeFleet && before != null) {
            when (CarrySweepOutcome.classify(null, cut)) {
                // Evidence or an interception always replaces the earlier cut, so an interception
                // is never hidden behind an older picture.
                CarrySweepOutcome.Evidence, is CarrySweepOutcome.Intercepted -> cut
                is CarrySweepOutcome.Withheld, CarrySweepOutcome.Blackout -> before
            }
        } else {
            // Without the whole fleet or an earlier cut, a withheld or blackout cut is still
            // shown.
            cut
        }
}
