package com.valsalia.android.ui.brand

/**
 * Tags on the settings-rail glyph nodes, so tests can tell which glyph drew
 * an entry's trailing icon.
 */
internal object RailGlyphTags {
    /** Tag of the circle glyph. */
    const val CIRCLE: String = "rail-glyph-circle"

    /** Tag of the badge glyph. */
    const val BADGE: String = "rail-glyph-badge"
}
