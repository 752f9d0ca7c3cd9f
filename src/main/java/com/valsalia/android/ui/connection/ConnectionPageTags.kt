package com.valsalia.android.ui.connection

/** The Connection page's test-tag namespace. */
object ConnectionPageTags {
    const val PAGE = "connection-page"
    const val BACK = "connection-back"
    const val RAIL = "rail-connection"
    const val ERROR = "connection-error"
    const val STATUS = "connection-status"
    const val STATUS_GLYPH = "connection-status-glyph"
    const val NO_SERVER = "connection-no-server"
    const val TRACE_TOTAL = "connection-trace-total"

    /** The fleet row. */
    const val FLEET_ROW = "connection-fleet-row"

    /** The split-routing note. */
    const val SPLIT_NOTE = "connection-split-note"

    const val LAST_CONNECT = "connection-last-connect"

    /**
     * The tag joins a Row key, e.g. "name" gives "connection-row-name" and the first rung gives
     * "connection-row-rung-0".
     */
    fun row(key: String): String = "connection-row-$key"

    /** One step of the trace, by its index. */
    fun traceStep(index: Int): String = "connection-trace-step-$index"
}
