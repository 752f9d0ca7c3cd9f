/*
 * Passes each string it is invoked with to the model's onNameChanged.
 */
package com.valsalia.android.ui.settings

private class NameChangedAction(private val receiver: ProfileModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        receiver.onNameChanged(p1)
    }
}
