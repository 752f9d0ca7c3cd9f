/*
 * Calling this function object runs onBackToHub on the SettingsModel it holds.
 */
package com.valsalia.android.ui.settings

private class BackToHubAction2(
  private val receiver: SettingsModel,
) : () -> Unit {
  override fun invoke() {
    receiver.onBackToHub()
  }
}
