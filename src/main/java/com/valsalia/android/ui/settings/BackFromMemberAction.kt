/*
 * Calling this function object runs onBackFromMember on the SettingsModel it holds.
 */
package com.valsalia.android.ui.settings

private class BackFromMemberAction(
  private val receiver: SettingsModel,
) : () -> Unit {
  override fun invoke() {
    receiver.onBackFromMember()
  }
}
