/*
 * Calling this function object runs onBackFromDevices on the SettingsModel it holds.
 */
package com.valsalia.android.ui.settings

private class BackFromDevicesAction2(
  private val receiver: SettingsModel,
) : () -> Unit {
  override fun invoke() {
    receiver.onBackFromDevices()
  }
}
