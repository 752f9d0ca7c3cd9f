/*
 * Holds the test tags for the resources page and the sites tile as fixed strings. It also builds
 * per-target tags from targetID, so every row and cell gets a distinct tag.
 */
package com.valsalia.android.ui.sites

// Test tags for the resources page and the sites tile.
object SitesTags {
    const val PAGE = "resources-page"
    const val REFRESH = "resources-refresh"
    const val AGE = "resources-age"
    const val MEASURING = "resources-measuring"
    const val EMPTY = "resources-empty"
    const val LATER = "resources-later"
    const val WHY = "resources-why"
    const val BACK = "resources-back"
    const val OUTSIDE = "resources-outside"

    const val BUSY = "tile-sites-busy"
    const val CAPTION = "tile-sites-caption"
    const val DIRECT_LABEL = "tile-sites-direct-label"
    const val DIRECT_VALUE = "tile-sites-direct-value"
    const val TUNNEL_LABEL = "tile-sites-tunnel-label"
    const val TUNNEL_VALUE = "tile-sites-tunnel-value"
    const val COLUMN = "resources-column"
    const val COLUMN_VPN = "resources-column-vpn"
    /**
     * For targetID 42 this gives "resources-row-42". cell and vpnCell follow the same pattern with
     * their own prefixes.
     */
    fun row(targetID: Long): String = "resources-row-$targetID"
    fun cell(targetID: Long): String = "resources-cell-$targetID"
    /**
     * This prefix extends cell's, so a prefix match on "resources-cell-" finds both kinds.
     */
    fun vpnCell(targetID: Long): String = "resources-cell-vpn-$targetID"
}
