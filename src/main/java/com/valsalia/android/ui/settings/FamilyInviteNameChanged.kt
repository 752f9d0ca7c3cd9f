/*
 * A one-string callback object that passes each name to FamilyModel.onInviteNameChanged.
 */
package com.valsalia.android.ui.settings

internal class FamilyInviteNameChanged(private val receiver: FamilyModel) : (String) -> Unit {
    override fun invoke(name: String) {
        receiver.onInviteNameChanged(name)
    }
}
