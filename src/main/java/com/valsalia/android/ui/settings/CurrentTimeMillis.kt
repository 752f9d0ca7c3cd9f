package com.valsalia.android.ui.settings

/**
 * The clock used by [SettingsModel]: a function that returns [System.currentTimeMillis].
 */
object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, so it can jump when the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
