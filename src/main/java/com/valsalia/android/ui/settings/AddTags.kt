package com.valsalia.android.ui.settings

/** Test tags for Add's own pages. */
internal object AddTags {
    const val PAGE = "add-page"
    const val TITLE = "add-title"
    const val DONE = "add-done"
    const val QUESTION = "add-question"
    /**
     * Keyed by CodeAudience.key, so retitling a tile keeps its tag.
     */
    fun tile(audience: CodeAudience) = "add-tile-${audience.key}"
}
