/*
 * Forwards each JournalPort call straight to the process-wide Journal, adding nothing of its own
 * except a fixed tag on the lines it says.
 */
package com.valsalia.android.ui.journal

import com.valsalia.android.journal.Journal
import com.valsalia.core.logic.ActivityLog
import java.time.Instant

/**
 * The [JournalPort] backed by this process's own [Journal].
 */
object ProcessJournal : JournalPort {
    /**
     * Every line said through this port carries this tag.
     */
    private const val TAG = "ValsaLiaUI"

    override fun entries(): List<ActivityLog.Entry> = Journal.entries()

    override fun clear(at: Instant) {
        Journal.clear(at)
    }

    override fun say(text: String) {
        Journal.say(TAG, text)
    }
}
