package com.valsalia.android.ui.settings

/**
 * Test tags of the history screen's own composables.
 */
object SignInHistoryTags {
    /**
     * Tests match these exact strings. Rows get "sign-ins-row-0", "sign-ins-row-1" and so on from
     * row().
     */
    const val SWITCH = "sign-ins-switch"

    /* The switch's own failure text — distinct from the load error. */
    const val SWITCH_ERROR = "sign-ins-switch-error"
    const val LOADING = "sign-ins-loading"
    const val EMPTY = "sign-ins-empty"
    const val ERROR = "sign-ins-error"
    const val BACK = "sign-ins-back"

    /** The explainer text under the switch. */
    const val EXPLAINER = "sign-ins-explainer"

    /** The closed record's reading. */
    const val OFF = "sign-ins-off"

    /** Tag of the record row at [index]. */
    fun row(index: Int) = "sign-ins-row-$index"
}
