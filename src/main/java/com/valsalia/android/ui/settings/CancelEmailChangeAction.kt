/*
 * Calling this function object runs onCancelEmailChangeClicked on the SettingsModel it holds.
 */
package com.valsalia.android.ui.settings

private class CancelEmailChangeAction(
  private val receiver: SettingsModel,
) : () -> Unit {
  override fun invoke() {
    receiver.onCancelEmailChangeClicked()
  }
}
