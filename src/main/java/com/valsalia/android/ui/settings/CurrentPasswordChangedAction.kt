/*
 * Passes each string it is invoked with straight to the model's onCurrentPasswordChanged.
 */
package com.valsalia.android.ui.settings

private class CurrentPasswordChangedAction(private val receiver: ProfileModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        receiver.onCurrentPasswordChanged(p1)
    }
}
