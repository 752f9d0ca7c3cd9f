package com.valsalia.android.tunnel

/**
 * Whether the engine may be restarted now, judged by the restarts recorded inside a sliding window.
 */
data class RestartBudget(
    /** Whether the caller may restart the engine now. */
    val dials: Boolean,
    /** The restart times inside the window, including this one when [dials] is true. */
    val kept: List<Long>,
) {
    companion object {
        const val RESTARTS = 3

        /** Restarts count while they are this recent: ten minutes. */
        const val WINDOW_MS: Long = 600_000

        /**
         * The caller passes the history it recorded. At capacity the window's records stand and nothing is added.
         */
        fun of(before: List<Long>, now: Long): RestartBudget {
            val within = before
                .filter { it <= now && now - it < WINDOW_MS }
            // Two restarts inside the window refuse the next, so kept never holds more than two.
            if (within.size >= RESTARTS - 1) return RestartBudget(dials = false, kept = within)
            return RestartBudget(dials = true, kept = within + now)
        }
    }
}
