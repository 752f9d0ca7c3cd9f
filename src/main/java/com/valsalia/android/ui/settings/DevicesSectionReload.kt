/*
 * A no-argument callback object whose every invoke forwards to DevicesModel.reload.
 */
package com.valsalia.android.ui.settings

internal class DevicesSectionReload(private val receiver: DevicesModel) : () -> Unit {
    override fun invoke() {
        receiver.reload()
    }
}
