package com.valsalia.android.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The Devices list order, held as observable state so it can stay pinned while the list is being
 * touched.
 */
@Stable
internal class StickyOrder(initial: List<Long>, epoch: Int) {
    /** The id order Devices draws. */
    var shown by mutableStateOf(initial)
    /** Whether a finger is on the list. */
    var touching by mutableStateOf(false)
    /** Whether the order has settled. */
    var settled by mutableStateOf(true)

    /** The epoch the order was last applied for. */
    var appliedEpoch: Int = epoch

    /**
     * SETTLE_MS is 2,000 ms, so a captured order must see two seconds of quiet before it counts as
     * settled.
     */
    companion object {
        /** The quiet spell, in milliseconds, before a captured order settles. */
        const val SETTLE_MS = 2_000L
    }
}
