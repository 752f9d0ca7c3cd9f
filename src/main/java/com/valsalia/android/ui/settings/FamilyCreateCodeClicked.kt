/*
 * A no-argument callback object whose every invoke forwards to FamilyModel.onCreateCodeClicked.
 */
package com.valsalia.android.ui.settings

internal class FamilyCreateCodeClicked(private val receiver: FamilyModel) : () -> Unit {
    override fun invoke() {
        receiver.onCreateCodeClicked()
    }
}
