package com.valsalia.android.ui.settings

/**
 * Stable `testTag` hooks for the account plan screen.
 */
object AccountPlanTags {
    /** Header back. */
    const val BACK = "account-plan-back"

    /** The current plan card. */
    const val CURRENT = "account-plan-current"

    /** The current plan's name. */
    const val CURRENT_NAME = "account-plan-current-name"

    /** The "includes" card. */
    const val INCLUDES = "account-plan-includes"

    /** A plan's comparison card; append the plan. */
    fun tier(plan: String) = "account-plan-$plan"

    /** The "Your plan" badge on the card that is current. */
    fun yours(plan: String) = "account-plan-yours-$plan"
}
