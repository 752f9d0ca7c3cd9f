package com.valsalia.android.ui.carry

// Function reference to System.currentTimeMillis.
private object TickingNow : () -> Long {
    /**
     * Wall-clock milliseconds, which can jump when the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
