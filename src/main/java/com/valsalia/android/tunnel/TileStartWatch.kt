package com.valsalia.android.tunnel

import com.valsalia.android.surfaces.TileAfter
import com.valsalia.android.surfaces.tileAfter

/**
 * A one-shot watch the tile arms when it starts a connect: it remembers when
 * the start was sent and its target, and decides what the tile does once a
 * state arrives.
 */
internal class TileStartWatch {
    /**
     * A sentAt of 0 with no target is the unarmed state that disarm restores.
     */
    private var sentAt = 0L
    private var target: TunnelTarget? = null

    /** A start was sent: remember when, and for which target. */
    fun arm(now: Long, target: TunnelTarget?) {
        sentAt = now
        this.target = target
    }

    /** The watch is over. */
    fun disarm() {
        sentAt = 0L
        target = null
    }

    /** What the tile should do for this state; the watch is spent as soon as
     *  the answer is anything but [TileAfter.Nothing]. */
    fun onState(state: TunnelState, now: Long): TileAfter {
        // A connected tunnel ends the watch with nothing to do.
        if (state is TunnelState.Connected) {
            // Cleared first, so later states are judged with sentAt 0 and no target.
            disarm()
            return TileAfter.Nothing
        }
        val after = tileAfter(sentAt, target, state, now, false)
        // A Nothing answer keeps the watch armed for the next state.
        if (after != TileAfter.Nothing) disarm()
        return after
    }
}
