/*
 * Exposes the sync's stop call as a plain function value for callers.
 */
package com.valsalia.android.ui

import com.valsalia.android.settings.SettingsSync

/** Stops the settings sync. */
internal class StopSyncAction(private val sync: SettingsSync) : () -> Unit {
    override operator fun invoke() = sync.stop()
}
