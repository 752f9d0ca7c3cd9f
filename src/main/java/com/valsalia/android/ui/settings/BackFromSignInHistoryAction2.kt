/*
 * Calling this function object runs onBackFromSignInHistory on the SettingsModel it holds.
 */
package com.valsalia.android.ui.settings

private class BackFromSignInHistoryAction2(
  private val receiver: SettingsModel,
) : () -> Unit {
  override fun invoke() {
    receiver.onBackFromSignInHistory()
  }
}
