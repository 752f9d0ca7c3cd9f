package com.valsalia.android.ui.journal

import com.valsalia.core.logic.ActivityLog
import java.time.Instant

/**
 * The windows on offer for a report, and the one in effect.
 */
object LogWindows {

    /**
     * [ActivityLog.Window.All], and every other window that would cut something off the log.
     */
    fun offered(entries: List<ActivityLog.Entry>, now: Instant): List<ActivityLog.Window> =
        ActivityLog.Window.entries.filter { it == ActivityLog.Window.All || it.cut(entries, now).size < entries.size }

    /** The selection if it is on offer, otherwise everything. */
    fun chosen(selection: ActivityLog.Window, entries: List<ActivityLog.Entry>, now: Instant): ActivityLog.Window =
        if (selection in offered(entries, now)) selection else ActivityLog.Window.All

    /**
     * The approximate size of what that window would cut, capped at 300 000 bytes.
     */
    fun size(window: ActivityLog.Window, entries: List<ActivityLog.Entry>, now: Instant): String =
        JournalWords.size(minOf(ActivityLog.approximateBytes(window.cut(entries, now)), 300000L))
}
