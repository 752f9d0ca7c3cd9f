package com.valsalia.android.ui

/** The wall clock used as [ConnectionScreen]'s default clock. */
private object ConnectionScreenClock : () -> Long {
    /**
     * Epoch milliseconds from the wall clock, so a device clock change shifts it.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
