package com.valsalia.android.settings

import com.valsalia.core.logic.SettingsStorage

/**
 * Settings storage with local counters: manual stops and the marks for mode
 * and country changes made on this device.
 */
interface SyncedSettings : SettingsStorage {
    var manualStops: Int

    /**
     * Unless overridden, this just returns manualStops, so it is not null.
     */
    val manualStopsKnown: Int?
        get() = this.manualStops

    var countriesChangedHere: Int
    var modeChangedHere: Int
}
