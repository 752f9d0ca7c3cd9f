/*
 * Wraps a ProfileModel so invoking it calls onChangeNameClicked, with no arguments.
 */
package com.valsalia.android.ui.settings

private class ChangeNameAction(private val receiver: ProfileModel) : Function0<Unit> {
    override fun invoke() {
        receiver.onChangeNameClicked()
    }
}
