/*
 * Exposes the sync's resume call as a plain function value for callers.
 */
package com.valsalia.android.ui

import com.valsalia.android.settings.SettingsSync

/** Resumes the settings sync. */
internal class ResumeSyncAction(private val sync: SettingsSync) : () -> Unit {
    override operator fun invoke() = sync.resume()
}
