/*
 * Maps each connect-trace step to a drawable glyph and its spoken label, choosing the mark from
 * the step's failed and running flags.
 */
package com.valsalia.android.ui.connection

import com.valsalia.android.R
import com.valsalia.core.logic.ConnectTrace

/** The trace's glyph mark, derived from the step's own state. */
enum class TraceMark(val glyph: Int, val spoken: String) {
    Failed(R.drawable.ic_ms_cancel_fill, "Close"),
    Running(R.drawable.ic_ms_schedule, "clock"),
    Done(R.drawable.ic_ms_check_circle_fill, "selected"),
    ;

    companion object {
        fun of(step: ConnectTrace.Step): TraceMark = when {
            // Failed is checked first, so a step that is both failed and running shows Failed, and
            // a step with neither flag shows Done.
            step.failed -> Failed
            step.isRunning -> Running
            else -> Done
        }
    }
}
