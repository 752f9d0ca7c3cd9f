/*
 * Calling this function object runs onDeleteAccountClicked on the SettingsModel it holds.
 */
package com.valsalia.android.ui.settings

private class DeleteAccountAction(
  private val receiver: SettingsModel,
) : () -> Unit {
  override fun invoke() {
    receiver.onDeleteAccountClicked()
  }
}
