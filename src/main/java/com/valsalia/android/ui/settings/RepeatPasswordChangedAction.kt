/*
 * Passes each string it is invoked with straight to the model's onRepeatPasswordChanged.
 */
package com.valsalia.android.ui.settings

private class RepeatPasswordChangedAction(private val receiver: ProfileModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        receiver.onRepeatPasswordChanged(p1)
    }
}
