package com.valsalia.core.logic

import com.valsalia.core.models.DeviceSettings
import java.time.Instant

/**
 * The settings this device holds: the last document, and the record of what we have changed
 * here and what of that has been sent.
 */
interface SettingsStorage {
    /** How many changes were made here. Compared with [settingsSentChange] to decide whether a
     * pull may replace the settings. */
    var settingsChangedHere: Int

    /** The value of [settingsChangedHere] the last time our changes were sent. */
    var settingsSentChange: Int

    /** When our changes were last sent, if ever. */
    var settingsSentAt: Instant?

    /** The current settings document. */
    var deviceSettings: DeviceSettings
}
