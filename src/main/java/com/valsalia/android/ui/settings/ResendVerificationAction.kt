/*
 * Calling this function object runs onResendVerificationClicked on the SettingsModel it holds.
 */
package com.valsalia.android.ui.settings

private class ResendVerificationAction(
  private val receiver: SettingsModel,
) : () -> Unit {
  override fun invoke() {
    receiver.onResendVerificationClicked()
  }
}
