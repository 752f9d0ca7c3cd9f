package com.valsalia.android.ui.dashboard

/** Adapts `System::currentTimeMillis` to a clock function. */
internal object CurrentTimeMillisRef : () -> Long {
    /**
     * Wall-clock time, so values can jump when the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
