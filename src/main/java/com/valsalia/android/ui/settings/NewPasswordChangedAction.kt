/*
 * Passes each string it is invoked with straight to the model's onNewPasswordChanged.
 */
package com.valsalia.android.ui.settings

private class NewPasswordChangedAction(private val receiver: ProfileModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        receiver.onNewPasswordChanged(p1)
    }
}
