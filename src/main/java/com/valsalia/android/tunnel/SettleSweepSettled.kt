/*
 * Waits for a sweep to settle, bounded by limit.
 */
package com.valsalia.android.tunnel

import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

internal class SettleSweepSettled(
    private val limit: Duration,
    private val sweep: TunnelController.RunSweep,
) {
    /**
     * Yields null on timeout, else the settled Boolean.
     */
    suspend fun settle() = withTimeoutOrNull(limit) { SettleSweepSettledCall(sweep, limit).settle() }
}
