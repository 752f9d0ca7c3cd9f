package com.valsalia.android.tunnel

import com.valsalia.android.journal.Journal
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Decides whether the end of a tunnel error is held back.
 *
 * Only ends that [holds] accepts can be held; [hold] then hands out a latch
 * for the generation, or `null` when there is no hold. It asks once per end:
 * the same end again answers with the decision it got before.
 */
internal class EndHolds(
    private val holds: (TunnelState.Error) -> Boolean,
    private val hold: (Long) -> CountDownLatch?,
    /** Wait up to this long for the hold's latch before deciding in any case. */
    private val waitMs: Long,
    private val say: (String) -> Unit = { Journal.say("ValsaLiaTunnel", it) },
) {
    // Equality of the error decides whether an end was already asked about; only the most recent
    // one is remembered.
    @Volatile private var last: TunnelState.Error? = null
    @Volatile private var lastHeld = false

    /** Whether to hold back the end of [error] of generation [generation]. */
    fun held(error: TunnelState.Error, generation: Long): Boolean {
        // Errors that holds rejects never reach hold and leave the remembered end unchanged.
        if (!holds(error)) return false
        // A repeat of the same end gets the earlier answer without asking hold again.
        if (error == last) return lastHeld
        last = error
        val latch = hold(generation)
        lastHeld = latch != null
        if (latch == null) return false
        // A timed-out wait still counts as held.
        if (!latch.await(waitMs, TimeUnit.MILLISECONDS)) {
            say("auto-connect: the hold still waits for the store after $waitMs ms — the end is told with its hold all the same")
        }
        return true
    }
}
