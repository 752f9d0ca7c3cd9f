package com.valsalia.android.ui.routing

import com.valsalia.core.config.RussianRouting

/** The routing screen's test IDs, in one place: a test reads them from here and the composable
 *  stamps them. */
object RoutingTags {
    /** The whole sheet. */
    const val SHEET = "routing-sheet"

    /** The routing tile's end slot. */
    const val TILE_END = "tile-routing-end"

    /** The routing tile's map slot. */
    const val TILE_MAP = "tile-routing-map"

    /** The routing tile's middle stop. */
    const val TILE_VIA = "tile-routing-via"

    /** The routing tile's "around" word. */
    const val TILE_AROUND = "tile-routing-around"

    /** The mark on the routing tile's "around" word. */
    const val TILE_AROUND_MARK = "tile-routing-around-mark"

    /** The picker's place header. */
    const val PLACE = "routing-place"

    /** One line of [PLACE]. */
    const val PLACE_LINE = "routing-place-line"

    /** [PLACE]'s caption. */
    const val PLACE_CAPTION = "routing-place-caption"

    /** The lockdown warning line. */
    const val LOCKDOWN = "routing-lockdown"
    /**
     * The sheet's footer note. Per-row tags come from mode(), and reason(mode) is that tag plus
     * "-reason".
     */
    const val FOOTER = "routing-footer"
    /**
     * The sheet's Done button, kept apart from its label so a test need not match on text.
     */
    const val DONE = "routing-done"

    /** A stable handle on one picker row, so a test can click a mode without depending on its
     *  title or position. */
    fun mode(mode: RussianRouting): String = "routing-mode-${mode.rawValue}"

    /** The reason shown under a picker row. */
    fun reason(mode: RussianRouting): String = "${mode(mode)}-reason"
}
