/*
 * Forwards its string to onEmailChanged, the same target as EmailChangedAction.
 */
package com.valsalia.android.ui.settings

private class EmailChangedAltAction(private val receiver: ProfileModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        receiver.onEmailChanged(p1)
    }
}
