/*
 * Gives the carry screen's UI nodes fixed string tags, with a "carry-" prefix, that tests can find
 * them by. Nodes that repeat per server, parameter, node or column get their tag from a function
 * that appends the number to a fixed prefix. Each node then has its own tag as long as the numbers
 * differ.
 */
package com.valsalia.android.ui.carry

import com.valsalia.core.logic.NodeCarryBar

/**
 * The carry screen's test tags, in one place.
 */
object CarryTags {
    const val HEAD = "carry-head"
    const val BACK = "carry-back"
    const val SHARING = "carry-sharing"
    const val ASK_AGAIN = "carry-ask-again"
    const val UNFINISHED = "carry-unfinished"
    const val FLEET_PROBE = "carry-fleet-probe"
    const val REFRESH = "carry-refresh"
    const val RECHECK = "carry-recheck"
    const val HELD = "carry-held"
    const val WITHHELD = "carry-withheld"
    const val ALL_NODES = "carry-all-nodes"
    const val ONLY_DIFFERING = "carry-only-differing"
    const val PAGE = "carry-page"
    const val TILE_TITLE = "carry-tile-title"
    const val TILE_PERCENT = "carry-tile-percent"
    const val TILE_FIGURES = "carry-tile-figures"
    const val TILE_TESTED = "carry-tile-tested"
    const val TILE_LINE = "carry-tile-line"
    const val NO_MEASUREMENT = "carry-no-measurement"
    const val REASON = "carry-reason"
    const val CACHE_HEAD = "carry-cache-head"
    const val SERVER_HEAD = "carry-server-head"
    const val IDENTITY = "carry-identity"
    const val GONE = "carry-node-gone"
    const val NOTE_TEXT = "carry-note-text"
    const val NOTE_TITLE = "carry-note-title"
    const val NOTE_RETRY = "carry-note-retry"
    const val THREE = "carry-three"
    const val VIEW_NETWORK = "carry-view-network"
    const val VIEW_CACHE = "carry-view-cache"
    const val VIEW_SERVER = "carry-view-server"
    /**
     * Appends the id after "carry-server-row-", so serverRow(3) gives "carry-server-row-3".
     */
    fun serverRow(id: Long) = "carry-server-row-$id"
    const val PROVIDER_NOTE = "carry-provider-note"
    const val NODE_BACK = "carry-node-back"
    const val NODE_PAGE = "carry-node-page"
    const val SILENCE = "carry-silence"
    const val FORGET = "carry-forget"
    /**
     * The index is written as is, so parameter(0) gives "carry-parameter-0".
     */
    fun parameter(index: Int) = "carry-parameter-$index"
    /**
     * row(5) gives "carry-row-5", while rowWord(5) and rowHost(5) give "carry-row-word-5" and
     * "carry-row-host-5".
     */
    fun row(nodeId: Long) = "carry-row-$nodeId"
    /** The row's ID word, as its own node. */
    fun rowWord(nodeId: Long) = "carry-row-word-$nodeId"
    fun rowHost(nodeId: Long) = "carry-row-host-$nodeId"
    /**
     * Puts the node id before the way's rawValue, so each cell of a row gets its own tag, such as
     * "carry-cell-7-" followed by that rawValue.
     */
    fun cell(nodeId: Long, way: NodeCarryBar.Way) = "carry-cell-$nodeId-${way.rawValue}"
    /** One tag per rendered column. */
    fun width(index: Int) = "carry-width-$index"
}
