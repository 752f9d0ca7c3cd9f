/*
 * Calling this function object runs onSignOutClicked on the AppViewModel it holds, not on a
 * SettingsModel.
 */
package com.valsalia.android.ui.settings

import com.valsalia.android.ui.AppViewModel

private class SignOutAction(
  private val receiver: AppViewModel,
) : () -> Unit {
  override fun invoke() {
    receiver.onSignOutClicked()
  }
}
