package com.valsalia.android.ui.servers

/** Stable test tags for the node picker. */
internal object NodePickerTags {
    /**
     * Tests find nodes by these strings, so renaming one breaks those lookups.
     */
    const val SEARCH = "node-search"
    const val CLEAR = "node-search-clear"
    const val PRIVATE_HEADER = "private-list-header"
}
