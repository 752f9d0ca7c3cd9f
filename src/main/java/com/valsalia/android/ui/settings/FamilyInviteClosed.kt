/*
 * A no-argument callback object whose every invoke forwards to FamilyModel.onInviteClosed.
 */
package com.valsalia.android.ui.settings

internal class FamilyInviteClosed(private val receiver: FamilyModel) : () -> Unit {
    override fun invoke() {
        receiver.onInviteClosed()
    }
}
