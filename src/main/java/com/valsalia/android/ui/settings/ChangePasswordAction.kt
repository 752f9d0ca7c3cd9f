/*
 * Wraps a ProfileModel so invoking it calls onChangePasswordClicked, with no arguments.
 */
package com.valsalia.android.ui.settings

private class ChangePasswordAction(private val receiver: ProfileModel) : Function0<Unit> {
    override fun invoke() {
        receiver.onChangePasswordClicked()
    }
}
