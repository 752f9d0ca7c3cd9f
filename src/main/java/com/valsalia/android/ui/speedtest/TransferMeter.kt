package com.valsalia.android.ui.speedtest

/**
 * The measurement's byte counter, shared between the sockets of a leg and the settle rule that
 * ends it. [total] never exceeds [budget], and a socket stops once the budget is spent or the
 * settle rule says so.
 */
class TransferMeter(
    private val budget: Long,
    private val onBytes: (Long) -> Unit,
    private val shouldStop: (Long, Double) -> Boolean,
    // Nanotime's epoch is arbitrary, so shouldStop gets the span since construction, in seconds.
    private val clock: () -> Long = System::nanoTime,
) {
    private val lock = Any()
    private val started = clock()
    private var moved = 0L
    // What the budget is held against: bytes reserved by the sockets, less the unused part
    // returned through settle.
    private var claimed = 0L
    private var done = false

    /** Bytes moved so far. */
    val total: Long get() = synchronized(lock) { moved }

    /** True once the budget is spent or the settle rule has stopped the measure. */
    val isDone: Boolean get() = synchronized(lock) { done }

    /** Reserves up to [want] bytes of the budget not yet claimed. Zero means stop. */
    fun claim(want: Long): Long = synchronized(lock) {
        // Once done, nothing more is granted. Otherwise the grant is capped at the unclaimed rest
        // and never goes negative: budget 100, claimed 80, want 50 gives 20.
        if (done) return 0L
        (minOf(want, budget - claimed).coerceAtLeast(0L)).also { claimed += it }
    }

    /** Returns any part of [claimed] that ended short of the reservation. */
    fun settle(claimed: Long, moved: Long) = synchronized(lock) {
        // Only the unused part comes back. A claim of 20 with 12 moved returns 8, and moving more
        // than was claimed returns nothing.
        this.claimed -= (claimed - moved).coerceAtLeast(0L)
    }

    /** Adds moved bytes; true means the socket that produced them must stop. */
    fun add(n: Long): Boolean {
        val (total, elapsed, exhausted) = synchronized(lock) {
            // After the stop, every socket's next add is told to stop too.
            if (done) return@add true
            // Clamped so that total never passes the budget, even when the last read overshoots.
            val next = minOf(moved + n, budget)
            moved = next
            Triple(next, (clock() - started) / 1e9, next >= budget)
        }
        // The callbacks run outside the lock, so two sockets may report totals out of order.
        onBytes(total)
        val stop = shouldStop(total, elapsed)
        if (!exhausted && !stop) return false
        // Done is set only after the callbacks return. An add racing in meanwhile is still
        // counted.
        synchronized(lock) { done = true }
        return true
    }
}
