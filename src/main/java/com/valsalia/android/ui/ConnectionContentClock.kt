package com.valsalia.android.ui

/** The wall clock used as [ConnectionContent]'s default clock. */
private object ConnectionContentClock : () -> Long {
    /**
     * Milliseconds since the Unix epoch; it jumps if the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
