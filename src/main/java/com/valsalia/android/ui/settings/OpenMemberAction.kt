/*
 * Passes the given member id unchanged to openMember on the held SettingsModel.
 */
package com.valsalia.android.ui.settings

private class OpenMemberAction(
  private val receiver: SettingsModel,
) : (Long) -> Unit {
  override fun invoke(memberId: Long) {
    receiver.openMember(memberId)
  }
}
