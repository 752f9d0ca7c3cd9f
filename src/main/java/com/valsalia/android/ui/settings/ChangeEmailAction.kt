/*
 * Wraps a ProfileModel so invoking it calls onChangeEmailClicked, with no arguments.
 */
package com.valsalia.android.ui.settings

private class ChangeEmailAction(private val receiver: ProfileModel) : Function0<Unit> {
    override fun invoke() {
        receiver.onChangeEmailClicked()
    }
}
