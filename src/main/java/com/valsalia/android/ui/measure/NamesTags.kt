package com.valsalia.android.ui.measure

/** Test tags for the names-dead banner, kept in one place so lookups never drift from the UI. */
object NamesTags {
    /**
     * Tests find the banner by these exact strings, so renaming one breaks those lookups.
     */
    const val BANNER = "banner-names-dead"
    const val TITLE = "banner-names-dead-title"
    const val BODY = "banner-names-dead-body"
}
