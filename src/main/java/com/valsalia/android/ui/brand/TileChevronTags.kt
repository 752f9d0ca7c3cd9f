package com.valsalia.android.ui.brand

/** The `testTag` values used by the brand primitives. */
object TileChevronTags {
    /**
     * Tests look the chevron up by this exact string, so changing it breaks those lookups.
     */
    const val CHEVRON: String = "tile-chevron"
}
