/*
 * Passes each string it is invoked with to the model's onPasswordChanged.
 */
package com.valsalia.android.ui.settings

private class PasswordChangedAction(private val receiver: ProfileModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        receiver.onPasswordChanged(p1)
    }
}
