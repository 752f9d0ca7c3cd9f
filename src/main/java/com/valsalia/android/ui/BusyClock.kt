package com.valsalia.android.ui

/**
 * When the current busy stretch began, or null when there is none.
 */
internal class BusyClock {
    /**
     * Null means not busy; otherwise the stretch's start, not a later time.
     */
    var since: Long? = null
}
