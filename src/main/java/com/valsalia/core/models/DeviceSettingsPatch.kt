package com.valsalia.core.models

import com.valsalia.core.logic.SettingsStore
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so a patch can carry any subset of the settings,
 * with null marking a setting this patch does not carry.
 */
@Serializable
data class DeviceSettingsPatch(
    @SerialName("auto_connect_on_boot") val autoConnectOnBoot: Boolean? = null,
    @SerialName("lan_bypass") val lanBypass: Boolean? = null,
    val mode: ClientMode? = null,
    val countries: List<String>? = null,
) {
    /**
     * of always copies autoConnectOnBoot and lanBypass, so with the default empty changedHere only
     * those two are non-null; passing a set holding just Mode also copies mode, while countries
     * stays null.
     */
    companion object {
        /** A patch constructed from local settings; mode and countries are only included when changed on this device. */
        fun of(
            s: DeviceSettings,
            changedHere: Set<SettingsStore.Setting> = emptySet(),
        ): DeviceSettingsPatch =
            DeviceSettingsPatch(
                autoConnectOnBoot = s.autoConnectOnBoot,
                lanBypass = s.lanBypass,
                mode = if (SettingsStore.Setting.Mode in changedHere) s.mode else null,
                countries = if (SettingsStore.Setting.Countries in changedHere) s.countries else null,
            )
    }
}
