/*
 * Calling this function object runs openSignInHistory on the SettingsModel it holds.
 */
package com.valsalia.android.ui.settings

private class OpenSignInHistoryAction(
  private val receiver: SettingsModel,
) : () -> Unit {
  override fun invoke() {
    receiver.openSignInHistory()
  }
}
