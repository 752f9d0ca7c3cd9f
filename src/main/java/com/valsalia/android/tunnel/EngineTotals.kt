package com.valsalia.android.tunnel

/**
 * The outcome of reading the engine's running totals — a distinct outcome per
 * reason.
 */
sealed interface EngineTotals {
    /**
     * Totals as the engine reports them.
     */
    data class Counts(val rx: Long, val tx: Long) : EngineTotals
    /** The engine does not report totals. */
    data object Unreadable : EngineTotals
    /**
     * Paused reads as no totals.
     */
    data object Paused : EngineTotals
}
