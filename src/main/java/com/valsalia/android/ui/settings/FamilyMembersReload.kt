/*
 * A no-argument callback object whose every invoke forwards to FamilyModel.reload.
 */
package com.valsalia.android.ui.settings

internal class FamilyMembersReload(private val receiver: FamilyModel) : () -> Unit {
    override fun invoke() {
        receiver.reload()
    }
}
