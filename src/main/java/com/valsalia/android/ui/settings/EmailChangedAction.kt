/*
 * Passes each string it is invoked with to the model's onEmailChanged.
 */
package com.valsalia.android.ui.settings

private class EmailChangedAction(private val receiver: ProfileModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        receiver.onEmailChanged(p1)
    }
}
