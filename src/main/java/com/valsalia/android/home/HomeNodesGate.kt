package com.valsalia.android.home

import com.valsalia.core.logic.AccountPlan
import com.valsalia.core.logic.drawn

/**
 * Whether this build shows home nodes.
 */
object HomeNodesGate {

    /** An optional lever that can be installed to paint the plan; null when none is installed. */
    @Volatile
    var debugPlanLever: (() -> Boolean)? = null

    /**
     * True when [planLever] is set, or when the `HomeNodes` surface is drawn
     * for [plan].
     */
    fun shown(
        plan: String,
        planLever: Boolean,
    ): Boolean = planLever ||
        AccountPlan.drawn(AccountPlan.Surface.HomeNodes, plan)
}
