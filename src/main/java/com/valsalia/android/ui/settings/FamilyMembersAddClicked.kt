/*
 * A no-argument callback object whose every invoke forwards to FamilyModel.onAddClicked.
 */
package com.valsalia.android.ui.settings

internal class FamilyMembersAddClicked(private val receiver: FamilyModel) : () -> Unit {
    override fun invoke() {
        receiver.onAddClicked()
    }
}
