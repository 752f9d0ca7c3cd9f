package com.valsalia.android.tunnel

import java.util.concurrent.atomic.AtomicReference

/**
 * Looks up through the sweep currently in [holder], if there is one.
 */
internal class SweepOwner(
    private val holder: AtomicReference<TunnelController.RunSweep?>,
    private val controller: TunnelController,
) {
    suspend fun lookUpOwn(limit: Long, query: String, hands: SessionSweepHands) {
        // Reads the holder once; with no sweep held, the lookup is skipped entirely.
        holder.get()?.let { controller.lookUp(it, limit, query, hands) }
    }
}
