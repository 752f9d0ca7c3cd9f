/*
 * Wraps a ProfileModel so invoking it calls onSaveClicked, with no arguments.
 */
package com.valsalia.android.ui.settings

private class SaveAction(private val receiver: ProfileModel) : Function0<Unit> {
    override fun invoke() {
        receiver.onSaveClicked()
    }
}
