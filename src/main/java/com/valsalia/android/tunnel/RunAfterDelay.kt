package com.valsalia.android.tunnel

import kotlinx.coroutines.delay

/**
 * Runs [block] after waiting [delayMs] milliseconds.
 *
 * If the wait is cancelled, [block] does not run.
 *
 * @param delayMs the delay in milliseconds.
 *
 * @param block the step to run after the delay.
 */
suspend fun runAfterDelay(delayMs: Long, block: () -> Unit) {
    // A zero or negative delayMs returns at once, so block runs without waiting.
    delay(delayMs)
    block()
}
