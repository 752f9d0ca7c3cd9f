package com.valsalia.android.ui.servers

/**
 * Node-picker strings shared across the sheet's parts.
 */
object NodePickerWords {
    /** The sheet's title. */
    const val TITLE = "Choose a node"

    /** The Private section header. */
    const val PRIVATE_HEADER = "Your private nodes"

    /** Search-field placeholder. */
    const val SEARCH = "Search"

    /** Clear-button label. */
    const val CLEAR = "Clear text"

    /**
     * The message shown when no node matches [query]; the raw query is
     * wrapped in curly `“ ”` quotes.
     */
    fun noMatch(query: String): String = "No node matches \u201C$query\u201D"
}
