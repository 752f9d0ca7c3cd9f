package com.valsalia.android.ui.journal

import com.valsalia.core.logic.ActivityLog
import java.time.Instant

/**
 * The core the journal reads (entries) and acts on.
 */
interface JournalPort {
    fun entries(): List<ActivityLog.Entry>
    /**
     * The caller supplies the clearing time instead of this reading a clock.
     */
    fun clear(at: Instant)
    fun say(text: String)
}
