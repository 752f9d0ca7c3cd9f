package com.valsalia.core.logic

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toKotlinDuration

/**
 * Watches the tunnel's byte totals for a connection that keeps sending but
 * gets nothing back. [asksNeeded] sends inside [window], with nothing
 * received for at least [window], call for a renewal, unless the last
 * renewal is more recent than [pause] allows.
 */
object UnansweredFlow {

    /**
     * Bookkeeping carried from one tick to the next: the last byte totals and
     * when they were read, the unanswered sends, and the renewals made so far.
     */
    class State {
        /** When this connection last received anything. */
        internal var heardAt: Instant? = null
        /**
         * Null until the first reading and again after forget; it alone decides whether last
         * exists, so lastTx needs no null.
         */
        internal var lastRx: Long? = null
        internal var lastTx: Long = 0
        internal var lastTickAt: Instant? = null
        internal var renewals: Int = 0
        /** When the last renewal was issued. */
        internal var renewedAt: Instant? = null
        /** Whether a Held verdict was already given for the current renewal,
         *  so it is reported only once. */
        internal var saidHeld: Boolean = false
        /** Whether the current renewal went silent again too soon. */
        internal var relapsed: Boolean = false
        /** When the current renewal last went silent again. */
        internal var relapsedAt: Instant? = null

        /** Sends that drew nothing back, inside the window. Trimmed on every
         *  tick rather than on a timer. */
        internal var asks: List<Instant> = emptyList()

        /**
         * Null means no earlier reading, and step then treats the tick as a first reading.
         */
        internal val last: SessionVolume.Totals?
            get() = lastRx?.let { SessionVolume.Totals(it, lastTx) }
    }

    sealed interface Verdict {
        data object Quiet : Verdict
        /** A renewal is due. */
        data class Renew(val reason: String) : Verdict
        /** The connection is silent, but the last renewal is too recent to
         *  renew again. */
        data class Held(val reason: String) : Verdict
        /** The counts start over: the extension was away, or the counters
         *  went backwards because a new backend is up. The renewal count
         *  survives it. */
        data class Rebased(val reason: String) : Verdict
    }

    /**
     * How far back sends are counted, and how long nothing must have been
     * received before the silence counts.
     */
    val window: Duration = 30.seconds

    /**
     * How long after a renewal (or its last relapse) data has to come back
     * for the renewal count to be reset.
     */
    val cured: Duration = 60.seconds

    /** A gap between ticks longer than this means the extension was not
     *  running, so the counts start over. */
    val napGap: Duration = 10.seconds

    /** Sends needed inside [window] before a silence counts. */
    const val asksNeeded: Int = 4

    /** The minimum time after a renewal before another one, given the
     *  renewals made so far. */
    fun pause(afterRenewals: Int): Duration = SessionCarryVerdict.retryDelay(afterRenewals)

    /** Reads one tick. [rx] and [tx] are totals since the tunnel came up;
     *  they are recorded in [state] whatever the verdict. */
    fun step(state: State, rx: Long, tx: Long, now: Instant): Verdict {
        // The finally block stores this tick's totals and time on every return path, so the next
        // tick always compares against this one.
        try {
            val last = state.last
            val at = state.lastTickAt

            // First reading: nothing to compare against yet.
            if (last == null || at == null) {
                state.beginning(now)
                return Verdict.Quiet
            }

            // Too long since the previous tick: what was counted before the
            // gap no longer describes this connection.
            if (between(at, now) > napGap) {
                state.beginning(now)
                return Verdict.Rebased("the extension was away for ${whole(between(at, now))} s")
            }

            // A restarted backend's counters start again from 0.
            if (rx < last.rx || tx < last.tx) {
                state.beginning(now)
                return Verdict.Rebased("the counters restarted — a new backend is up")
            }
            if (rx > last.rx) {
                // Something came back. If the renewal (or its last relapse)
                // is at least [cured] old, the renewal count starts over.
                val renewedAt = state.renewedAt
                // While a renewal has relapsed, the cure clock runs from the relapse instead.
                // Renewed at 0 s and relapsed at 20 s: data at 70 s (50 s on) keeps the count;
                // data at 80 s clears it.
                val cureFrom = if (state.relapsed) state.relapsedAt else renewedAt
                if (cureFrom != null && renewedAt != null && between(cureFrom, now) >= cured) {
                    state.renewals = 0
                    state.renewedAt = null
                    state.saidHeld = false
                    state.relapsed = false
                    state.relapsedAt = null
                }
                // Any received byte restarts the silence and drops the asks, whether or not the
                // renewal was cured.
                state.beginning(now)
                return Verdict.Quiet
            }
            // One ask per tick that sent anything, however many bytes were sent.
            if (tx > last.tx) {
                // Sent without an answer. That is the ask.
                state.asks = state.asks + now
            }

            // Trim before judging, so old asks never count.
            state.asks = state.asks.filter { between(it, now) <= window }

            val heardAt = state.heardAt ?: return Verdict.Quiet
            val fell = between(heardAt, now)
            // Heard at 0 s with sends at 5, 10, 15 and 20 s: nothing is due before 30 s, and then
            // four asks are enough.
            if (fell < window) return Verdict.Quiet
            if (state.asks.size < asksNeeded) return Verdict.Quiet

            val reason = "asked ${state.asks.size} times in ${whole(window)} s and heard nothing " +
                "for ${whole(between(heardAt, now))} s"

            // Silent again too soon after a renewal: hold off.
            val renewedAt = state.renewedAt
            // The pause is chosen by the number of renewals made so far, so it can change as the
            // count grows.
            if (renewedAt != null && between(renewedAt, now) < pause(state.renewals)) {
                // The relapse is recorded every time, but reported only once
                // per renewal.
                state.relapsed = true
                // Moved forward on every held tick, which pushes the cure clock later each time.
                state.relapsedAt = now
                // Later silent ticks stay Quiet until a new renewal or a cure clears saidHeld.
                if (state.saidHeld) return Verdict.Quiet
                state.saidHeld = true
                return Verdict.Held(reason)
            }

            state.renewals += 1
            state.renewedAt = now
            state.saidHeld = false
            state.relapsed = false
            state.relapsedAt = null
            // The next renewal needs a fresh window of silence and a fresh set of asks.
            state.beginning(now)
            return Verdict.Renew("$reason — new local port ${state.renewals}")
        } finally {
            state.lastRx = rx
            state.lastTx = tx
            state.lastTickAt = now
        }
    }

    /**
     * Forget the totals and the silence, keep the renewal count.
     */
    fun forget(state: State) {
        // The renewal fields stay, so a pause and the renewal count still apply after the rebase.
        state.lastRx = null
        state.lastTickAt = null
        state.heardAt = null
        state.asks = emptyList()
    }

    private fun State.beginning(at: Instant) {
        heardAt = at
        asks = emptyList()
    }

    /**
     * Negative when to is earlier than from.
     */
    private fun between(from: Instant, to: Instant): Duration =
        java.time.Duration.between(from, to).toKotlinDuration()

    /**
     * Truncates, so 29.9 s reads as 29.
     */
    private fun whole(d: Duration): Int = d.toDouble(DurationUnit.SECONDS).toInt()
}
