package com.valsalia.android.settings

/**
 * Whether the settings have been marked as synced, and whether an account is
 * signed in.
 */
interface SettingsSyncMarker {
    /**
     * Once true, SettingsUpgrade.run returns AlreadySynced without reading the settings.
     */
    var settingsSynced: Boolean
    val isSignedIn: Boolean
}
