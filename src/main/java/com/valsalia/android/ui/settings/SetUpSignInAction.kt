/*
 * Wraps a ProfileModel so invoking it calls onSetUpSignInClicked, with no arguments.
 */
package com.valsalia.android.ui.settings

private class SetUpSignInAction(private val receiver: ProfileModel) : Function0<Unit> {
    override fun invoke() {
        receiver.onSetUpSignInClicked()
    }
}
