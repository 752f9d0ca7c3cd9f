/*
 * A no-argument callback object whose every invoke forwards to DevicesModel.onRevokeAllClicked.
 */
package com.valsalia.android.ui.settings

internal class DevicesSectionRevokeAll(private val receiver: DevicesModel) : () -> Unit {
    override fun invoke() {
        receiver.onRevokeAllClicked()
    }
}
