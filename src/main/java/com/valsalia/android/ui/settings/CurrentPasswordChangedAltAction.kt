/*
 * Forwards its string to onCurrentPasswordChanged, the same target as
 * CurrentPasswordChangedAction.
 */
package com.valsalia.android.ui.settings

private class CurrentPasswordChangedAltAction(private val receiver: ProfileModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        receiver.onCurrentPasswordChanged(p1)
    }
}
