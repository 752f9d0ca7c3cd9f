package com.valsalia.android.settings

import com.valsalia.core.logic.SettingsStore
import com.valsalia.core.models.DeviceSettings

/**
 * One-time marking of the settings as synced.
 */
object SettingsUpgrade {
    /** What was done. */
    sealed interface Outcome {
        /** Marked as synced without noting a change. */
        data object Marked : Outcome

        /** Marked as synced, with a local change noted. */
        data class Kept(val change: Int) : Outcome

        /** Already marked as synced before. */
        data object AlreadySynced : Outcome
    }

    /**
     * Marks the settings as synced. When signed in and start on boot or LAN
     * bypass is on, a local change is noted first so it gets sent.
     */
    fun run(store: SettingsTransactions, marker: SettingsSyncMarker): Outcome = store.settings { s ->
        when {
            marker.settingsSynced -> Outcome.AlreadySynced

            else -> {
                val d: DeviceSettings = s.deviceSettings
                // A change is noted only when signed in with boot start or LAN bypass on.
                // Otherwise the settings are only marked.
                val held = marker.isSignedIn &&
                    (d.autoConnectOnBoot || d.lanBypass)
                val kept = if (held) SettingsStore.noteLocalChange(s) else null
                // This is set inside the same settings block, so a second run returns
                // AlreadySynced.
                marker.settingsSynced = true
                // A null from noteLocalChange also gives Marked.
                kept?.let { Outcome.Kept(it) } ?: Outcome.Marked
            }
        }
    }
}
