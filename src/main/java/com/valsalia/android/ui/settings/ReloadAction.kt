/*
 * Calling this function object runs reload on the SettingsModel it holds.
 */
package com.valsalia.android.ui.settings

private class ReloadAction(
  private val receiver: SettingsModel,
) : () -> Unit {
  override fun invoke() {
    receiver.reload()
  }
}
