package com.valsalia.android.ui

import android.os.SystemClock

/** Boot-anchored milliseconds, unaffected by changes to the wall clock. */
internal object ElapsedRealtimeMillis : () -> Long {
    /**
     * Keeps counting through deep sleep but restarts at reboot, so never persist it.
     */
    override fun invoke() = SystemClock.elapsedRealtime()
}
