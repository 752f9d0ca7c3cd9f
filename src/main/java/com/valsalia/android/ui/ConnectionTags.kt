/*
 * Gathers each node's tag as a compile-time string constant, so the code that sets a tag and the
 * code that looks it up share one value.
 */
package com.valsalia.android.ui

/** Test tags for the connection screen's nodes. */
object ConnectionTags {
    const val HEADER = "connection-header"
    const val HEADER_GLYPHS = "connection-header-glyphs"
    const val HERO = "connection-hero"
    const val SERVER = "server-row"
    const val STATUS = "status"
    const val STATUS_CLOCK = "status-clock"
    const val STATUS_DETAIL = "status-detail"
    const val STATUS_PLACE = "status-place"
    /**
     * The value shares the status prefix, though the constant's name does not.
     */
    const val WARNING = "status-warning"
    const val BUTTON = "connect-button"
    const val ADD = "add-button"
    const val SETTINGS = "settings-button"
}
