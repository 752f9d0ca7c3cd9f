package com.valsalia.android.ui.speedtest

/**
 * Test tags for the speed test screen.
 */
object SpeedTestTags {
    /**
     * Each tag must stay unique, since a duplicate makes a lookup by that tag match more than one
     * node.
     */
    const val PAGE = "speedtest-page"
    const val GO = "speedtest-go"
    const val STAGE = "speedtest-stage"
    const val UP_VALUE = "speedtest-up-value"
    const val UP_DETAIL = "speedtest-up-detail"
    const val DOWN_VALUE = "speedtest-down-value"
    const val DOWN_DETAIL = "speedtest-down-detail"
    const val PING_IDLE = "speedtest-ping-idle"
    const val PING_UP = "speedtest-ping-up"
    const val PING_DOWN = "speedtest-ping-down"
    const val LIVE = "speedtest-live"
    const val BACK = "speedtest-back"
    const val DETAILS = "speedtest-details"
    const val DETAILS_SHEET = "speedtest-details-sheet"
    const val DETAILS_DONE = "speedtest-details-done"
    const val CELLULAR_RUN = "speedtest-cellular-run"
    const val CELLULAR_CANCEL = "speedtest-cellular-cancel"
    const val CELLULAR = "speedtest-cellular"
    const val SCOPE_CHIP = "speedtest-scope-chip"
    const val SCOPE_WORD = "speedtest-scope-word"
    const val SCOPE_CAPTION = "speedtest-scope-caption"

    /**
     * A fact row's tag — `speedtest-fact-` plus the lowercased label with spaces as hyphens
     * ("Out via" → "speedtest-fact-out-via"); other punctuation is kept.
     */
    fun fact(label: String): String = "speedtest-fact-" + label.lowercase().replace(' ', '-')

    /**
     * Fixed tags must not start with speedtest-fact-, or a fact(label) result could equal one of
     * them.
     */
    const val FOOTER = "speedtest-footer"
}
