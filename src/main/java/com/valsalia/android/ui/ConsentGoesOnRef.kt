/*
 * Lets code that expects a plain () -> Unit call this view model method.
 */
package com.valsalia.android.ui

/** [AppViewModel.consentGoesOn] as a command. */
internal class ConsentGoesOnRef(
    private val receiver: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.consentGoesOn()
    }
}
