/*
 * Unlike ElapsedRealtimeMillis, this value jumps whenever the device's wall clock is changed.
 */
package com.valsalia.android.ui

/** Wall-clock milliseconds. */
internal object NowMillis : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
