package com.valsalia.android.tunnel

import com.valsalia.core.logic.FleetAttemptTable

/**
 * Optional hook that decides whether an attempt row is silenced. When unset,
 * no row is silenced.
 */
object FleetDebugHook {
    /**
     * Volatile, so a hook set on one thread is seen by the thread checking rows.
     */
    @Volatile
    var silent: ((FleetAttemptTable.Row) -> Boolean)? = null

    /**
     * An unset hook gives null, which is not true, so the row is not silenced.
     */
    fun silences(row: FleetAttemptTable.Row): Boolean = silent?.invoke(row) == true
}
