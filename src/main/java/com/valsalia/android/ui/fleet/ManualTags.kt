/*
 * Test tags for the manual face's nodes.
 */
package com.valsalia.android.ui.fleet

internal object ManualTags {
    const val CAPTION = "manual-caption"
    const val CONNECT_BY = "manual-connect-by"
    const val BY_COUNTRY = "manual-by-country"
    const val BY_SERVER = "manual-by-server"
    /**
     * Lowercases the code, so "DE" and "de" give one tag.
     */
    fun flagName(code: String) = "manual-flag-name-${code.lowercase()}"
}
