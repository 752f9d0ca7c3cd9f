package com.valsalia.android.tunnel

/**
 * Read access to a carrying session: its id and a reading of its counters.
 */
internal interface SessionTaps {
    /** The id of the session, or null when there is none. */
    val session: Long?

    /** The current counters reading, or null when there is none. */
    fun countersReading(): SessionReading?
}
