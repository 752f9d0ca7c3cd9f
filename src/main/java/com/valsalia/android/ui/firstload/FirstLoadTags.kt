package com.valsalia.android.ui.firstload

/** Test-tag seams for the first-load plate's failure state. */
internal object FirstLoadTags {
    /**
     * The retry button's test tag in FirstLoadPlate; anything finding the button by tag must match
     * this string.
     */
    const val RETRY = "first-load-retry"
}
