package com.valsalia.android.ui

/**
 * The button's wording and action, and whether it can be used.
 */
data class ButtonModel(
    val label: String,
    val action: ButtonAction,
    val enabled: Boolean,
    // Whether there is anything at all to connect to.
    val hasTarget: Boolean = true,
)
