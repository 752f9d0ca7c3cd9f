package com.valsalia.android.tunnel

import android.util.Log

/**
 * Writes each state to the state file and then hands it to the surfaces.
 * A write whose sequence number is below the last one written is dropped,
 * so an older state never replaces a newer one. A failure of either writer
 * is logged and does not stop the other.
 */
internal class StateWrites(
    private val file: (TunnelState) -> Unit,
    private val surfaces: (TunnelState) -> Unit,
) {
    /** Guards [last] and the file write. */
    private val order = Any()
    private var last = Long.MIN_VALUE

    fun write(state: TunnelState, seq: Long) {
        synchronized(order) {
            // Strictly below: a write with the same sequence number as the last one still goes
            // through.
            if (seq < last) {
                Log.i("ValsaLiaTunnel", "an older state's write was dropped: a newer one is in the file")
                return
            }
            last = seq
            try {
                file(state)
            } catch (throwable: Exception) {
                Log.w("ValsaLiaTunnel", "the state file was not written (${throwable::class.java.simpleName})")
            }
        }
        // Outside the lock, so a slow surface does not hold up other writes, but two racing writes
        // may reach the surfaces in either order.
        try {
            surfaces(state)
        } catch (throwable: Exception) {
            Log.w("ValsaLiaTunnel", "the surfaces were not told of the state (${throwable::class.java.name})")
        }
    }
}
