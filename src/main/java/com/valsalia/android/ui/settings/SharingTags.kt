package com.valsalia.android.ui.settings

/** Stable test tags for the Sharing section. */
object SharingTags {
    const val SECTION: String = "sharing-section"
    const val TITLE: String = "sharing-title"
    /**
     * Set on the toggleable row, not on the ZrSwitch inside it.
     */
    const val SWITCH: String = "sharing-resource-checks"
    const val FOOTER: String = "sharing-footer"
}
