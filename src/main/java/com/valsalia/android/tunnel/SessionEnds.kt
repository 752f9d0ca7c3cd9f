package com.valsalia.android.tunnel

import com.valsalia.android.journal.Journal

/**
 * The ends of sessions, each decided once.
 *
 * An end is told first and settled later, once things are quiet; it is only
 * decided if no command came after it.
 */
internal class SessionEnds(
    private val afterEnd: (TunnelState.Error) -> AutoConnect.AfterEnd,
    private val say: (String) -> Unit = { Journal.say("ValsaLiaTunnel", it) },
) {
    /** The end last decided; telling it again doesn't make it pending anew. */
    private var decided: TunnelState? = null

    /** The end told and not yet settled, with the generation it came under. */
    private var pending: End? = null

    /** Whether the last command puts on-demand back, so a Disconnected counts
     *  as an end too. */
    private var stopGaveUp = false

    /** Notes a command; [putsOnDemandBack] makes a later Disconnected an end
     *  to settle. */
    fun commanded(putsOnDemandBack: Boolean = false) {
        // Each command overwrites the flag, so a command without putsOnDemandBack stops a later
        // Disconnected from counting as an end.
        stopGaveUp = putsOnDemandBack
    }

    /** Records an end to settle: an Error, or a Disconnected after a command
     *  that puts on-demand back. A state already decided, or any other state,
     *  clears what was pending. */
    fun told(state: TunnelState, generation: Long) {
        pending = when {
            // Telling the end already decided clears pending instead of arming it again, so one
            // end is decided once.
            state == decided -> null
            state is TunnelState.Error -> End(state, generation)
            state is TunnelState.Disconnected && stopGaveUp -> End(state, generation)
            else -> null
        }
    }

    /** The verdict for an end, and the generation it was told under. */
    data class Decision(val then: AutoConnect.AfterEnd, val generation: Long)

    /** Settles the pending end once things are [quiet]. Null when nothing is
     *  pending, a command came after the end, or a retry [retryWaits]. */
    fun settled(
        quiet: Boolean,
        retryWaits: Boolean,
        generation: Long,
    ): Decision? {
        val end = pending ?: return null
        /**
         * While not quiet, the end stays pending for a later call.
         */
        if (!quiet) return null
        /**
         * Cleared before the generation check, so a superseded end is dropped, not retried.
         */
        pending = null
        // A command came after this end: it isn't decided.
        if (end.generation != generation) {
            say("auto-connect: a session's end — a command came after it; not decided")
            return null
        }
        /**
         * Recorded as decided even when a retry waits, so telling the same end again won't make it
         * pending.
         */
        decided = end.state
        if (retryWaits) return null
        val then = when (val state = end.state) {
            is TunnelState.Error -> afterEnd(state)
            is TunnelState.Disconnected -> AutoConnect.AfterEnd.Rearm
            else -> return null
        }
        return Decision(then, end.generation)
    }

    private class End(val state: TunnelState, val generation: Long)
}
