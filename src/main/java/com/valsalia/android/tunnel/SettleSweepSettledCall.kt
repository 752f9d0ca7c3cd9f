/*
 * Reports whether sweep.made has settled, passing it the limit the caller also times out on.
 */
package com.valsalia.android.tunnel

import kotlin.time.Duration

internal class SettleSweepSettledCall(
    private val sweep: TunnelController.RunSweep,
    private val limit: Duration,
) {
    suspend fun settle(): Boolean = sweep.made.settled(limit)
}
