package com.valsalia.android.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/**
 * Stores the clock's reading in [now], then waits until the next multiple of [periodMs],
 * forever.
 */
private suspend fun tickingNowLoop(clock: () -> Long, periodMs: Long, now: MutableLongState) {
    while (true) {
        now.longValue = clock()
        // At 10250 ms with a 1000 ms period this waits 750 ms, landing on 11000.
        delay(periodMs - now.longValue.mod(periodMs))
    }
}
