package com.valsalia.android.ui.servers

/** What the length affordance says about the fastest rung of a row. */
sealed interface PingReading {
    /** The reaching rung answered, and this is how far away it is. */
    data class Figure(val ms: Int) : PingReading

    /** Some rung carries and answered; how far is not known. */
    data object AnsweredNoFigure : PingReading

    /** "ping off" when the setting is off; "not measured yet" once it is on. */
    data object NotProbed : PingReading

    /** Nothing answered. */
    data object Silent : PingReading

    companion object {
        /**
         * Silence wins over any reading, so of(40, true) is Silent. Zero means answered without a
         * figure, and null means never probed.
         */
        fun of(ms: Int?, silent: Boolean): PingReading = when {
            silent   -> Silent
            ms == null -> NotProbed
            ms > 0    -> Figure(ms)
            ms == 0   -> AnsweredNoFigure
            // A negative reading is no reading, not a fast one.
            else      -> Silent
        }
    }
}
