/*
 * Names the test tags the journal page and its share and send sheets use. Some are fixed strings
 * and some are built from an index or a window's rawValue, so composables and tests draw each tag
 * from one place.
 */
package com.valsalia.android.ui.journal

import com.valsalia.core.logic.ActivityLog

/** Every test tag the journal draws. */
internal object JournalTags {
    const val RAIL = "rail-log"
    const val PAGE = "log-page"
    const val WINDOWS = "log-windows"
    const val WINDOWS_HOLDS = "log-windows-holds"
    /**
     * A window whose rawValue is x gets "log-window-x", and windowSize appends "-size", giving
     * "log-window-x-size".
     */
    fun window(window: ActivityLog.Window) = "log-window-${window.rawValue}"
    fun windowSize(window: ActivityLog.Window) = "log-window-${window.rawValue}-size"
    const val LIST = "log-list"

    /**
     * Indexed tags accept any Int without a check. For example, row(2) gives "log-row-2" and
     * time(2) gives "log-row-2-time", so each row's part tags begin with that row's tag.
     */
    fun day(index: Int) = "log-day-$index"
    fun row(index: Int) = "log-row-$index"
    fun time(index: Int) = "log-row-$index-time"
    fun source(index: Int) = "log-row-$index-source"
    fun text(index: Int) = "log-row-$index-text"
    fun repeats(index: Int) = "log-row-$index-repeats"
    const val EMPTY = "log-empty"

    const val BACK = "log-back"
    const val REFRESH = "log-refresh"
    const val SHARE = "log-share"
    const val CLEAR = "log-clear"

    const val SHARE_SHEET = "log-share-sheet"
    const val SHARE_TITLE = "log-share-title"
    const val SHARE_FILE = "log-share-file"
    const val COPY = "log-copy"
    const val COPY_REFUSED = "log-copy-refused"
    const val SHARE_DONE = "log-share-done"

    // The send flow: the dialog, its review page and its buttons.
    const val SEND = "log-send"
    const val SEND_SHEET = "log-send-sheet"
    const val SEND_TITLE = "log-send-title"
    const val SEND_NOTE = "log-send-note"
    const val SEND_REVIEW = "log-send-review"
    const val REVIEW_PAGE = "log-review"
    const val REVIEW_BACK = "log-review-back"
    const val REVIEW_TITLE = "log-review-title"
    const val REVIEW_TEXT = "log-review-text"
    const val SEND_PROGRESS = "log-send-progress"
    const val SEND_CANCEL = "log-send-cancel"
    /**
     * Its value ends in "-send", so it stays distinct from SEND's "log-send".
     */
    const val SEND_BUTTON = "log-send-send"
    const val SEND_FOOTER = "log-send-footer"
}
