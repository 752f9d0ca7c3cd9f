package com.valsalia.android.ui.access

/** Test tags for the access UI. Production code reads them too, so both end up exercising the same anchors. */
object AccessTags {
    /**
     * Tests locate the banner by these strings; renaming one breaks them.
     */
    const val BANNER = "access-banner"
    const val TITLE = "access-banner-title"
    const val DETAIL = "access-banner-detail"
}
