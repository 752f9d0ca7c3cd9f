package com.valsalia.android.tunnel

import android.os.SystemClock

/**
 * Elapsed-realtime clock in milliseconds — never jumps backwards and keeps ticking in deep sleep.
 */
internal object ElapsedRealtimeClock : () -> Long {
    /**
     * Use for intervals: a start reading of 5000 and a later 8000 give 3000 ms elapsed.
     */
    override fun invoke(): Long {
        return SystemClock.elapsedRealtime()
    }
}
