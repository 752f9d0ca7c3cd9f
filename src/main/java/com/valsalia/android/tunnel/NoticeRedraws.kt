package com.valsalia.android.tunnel

/**
 * When the connected notice has to draw again: once on each [told], and then every
 * [LOOK_EVERY_MS] while a shown `Connected` state holds, each time with a fresh
 * [SessionCounters] reading.
 */
internal class NoticeRedraws(
    /** Takes a [SessionCounters] reading and hands it to the callback, possibly off the main thread. */
    private val ask: ((SessionCounters) -> Unit) -> Unit,
    /** Runs on the main thread; every reading is handed back through it before drawing. */
    private val main: (Runnable) -> Unit,
    private val after: (Runnable, Long) -> Unit,
    private val cancel: (Runnable) -> Unit,
    private val draw: (TunnelState.Connected, SessionCounters) -> Unit,
) {

    /**
     * Once set, this never clears, so a [told] after [close] leaves up null and nothing draws
     * again.
     */
    private var closed = false

    /** Which state a reading may still draw; null when nothing is drawable and after [close]. */
    private var up: TunnelState.Connected? = null

    private var seq = 0L

    private val tick = Runnable { look() }

    fun told(state: TunnelState, seq: Long, shown: Boolean) {
        // Each new state starts its own clock; a leftover tick from the previous one is dropped.
        cancel(tick)
        this.seq = seq
        // A hidden or non-connected state leaves up null, so [look] asks nothing and schedules no
        // tick.
        up = (state as? TunnelState.Connected).takeIf { shown && !closed }
        look()
    }

    /** After this nothing renders and nothing will. */
    fun close() {
        closed = true
        up = null
        // [look] returns at once while up is null, so no further tick is scheduled.
        cancel(tick)
    }

    private fun look() {
        if (up == null) return
        // The seq is taken when asking, so a reading that returns after a newer [told] fails the
        // check in [heard].
        val scope = seq
        ask { counters ->
            main(Runnable { heard(scope, counters) })
        }
        // The next tick does not wait for this reading to arrive.
        after(tick, LOOK_EVERY_MS)
    }

    /** A reading only draws if no newer state was told since it was asked. */
    private fun heard(asked: Long, counters: SessionCounters) {
        // up can be null by now after [close], so a late reading draws nothing.
        if (asked == seq) up?.let { draw(it, counters) }
    }

    companion object {

        /** How often a shown connected state is redrawn: 15 minutes. */
        const val LOOK_EVERY_MS = 15 * 60 * 1000L
    }
}
