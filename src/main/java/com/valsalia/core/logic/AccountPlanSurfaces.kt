package com.valsalia.core.logic

/**
 * Whether [plan] reaches [surface]. A missing or unknown plan counts as basic.
 */
fun AccountPlan.allows(surface: AccountPlan.Surface, plan: String?): Boolean {
    // A null or unknown plan falls back to basic, so "gold" reaches exactly basic's surfaces.
    val resolved = if (plan != null && words.containsKey(plan)) plan else "basic"
    return when (surface) {
        // Every plan reaches these surfaces.
        AccountPlan.Surface.Resources, AccountPlan.Surface.SpeedTest, AccountPlan.Surface.Sharing -> true
        AccountPlan.Surface.HomeNodes -> resolved == "pro" || resolved == "private" || resolved == "admin"
        // Only admin reaches these; private does not.
        AccountPlan.Surface.Laboratory, AccountPlan.Surface.NodeTests -> resolved == "admin"
    }
}

/** Whether a plan was reported at all: not null and not blank. */
fun AccountPlan.isAnswered(plan: String?): Boolean = !plan.isNullOrBlank()

/**
 * Whether [surface] is drawn for [plan]: only when a plan was reported and it reaches that surface.
 */
fun AccountPlan.drawn(surface: AccountPlan.Surface, plan: String?): Boolean = isAnswered(plan) && allows(surface, plan)

/**
 * Whether [plan] may view the app as another plan does. Only the admin plan may.
 */
fun AccountPlan.mayPreview(plan: String?): Boolean = plan == adminTier.plan

/**
 * The plan the app may draw: [previewing] when the holder of [plan] may preview and [previewing] is a known plan, otherwise [plan].
 */
fun AccountPlan.shown(plan: String?, previewing: String?): String? = when {
    // The real plan must be admin and the target known. For example, pro previewing private still
    // shows pro.
    mayPreview(plan) && previewing != null && words.containsKey(previewing) -> previewing
    else -> plan
}
