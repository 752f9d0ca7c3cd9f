package com.valsalia.android.ui.journal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.core.logic.ActivityLog
import java.time.Instant

/**
 * The entries a window is cut from, the moment they were read, and the window selected.
 *
 * The logic is [LogWindows]; this is the state holder around it.
 */
class WindowChoice {
    var entries: List<ActivityLog.Entry>? by mutableStateOf(null)
        private set

    /** The moment the entries were read; it and [entries] change together. */
    var at: Instant by mutableStateOf(Instant.EPOCH)
        private set

    /** What was selected; the effective window is [chosen]. */
    var selection: ActivityLog.Window by mutableStateOf(ActivityLog.Window.SixHours)
        private set

    val offered: List<ActivityLog.Window>
        get() = entries?.let { LogWindows.offered(it, at) }.orEmpty()

    val chosen: ActivityLog.Window
        get() = entries?.let { LogWindows.chosen(selection, it, at) } ?: selection

    /** Forget the read and the selection. */
    fun reset() {
        entries = null
        at = Instant.EPOCH
        selection = ActivityLog.Window.SixHours
    }

    fun read(entries: List<ActivityLog.Entry>, at: Instant) {
        // The entries and their read moment are set together, so windows are cut against the
        // moment of the read rather than the current time.
        this.entries = entries
        this.at = at
    }

    fun pick(window: ActivityLog.Window) {
        // An unoffered pick is kept as is. [chosen] falls back to All for it.
        selection = window
    }
}
