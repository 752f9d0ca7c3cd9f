/*
 * Hands AppViewModel.settlePending to access.afterTheHold as a plain function, used when a consent
 * answer arrives with no press pending.
 */
package com.valsalia.android.ui

/**
 * Forwards to [AppViewModel.settlePending].
 */
internal class WaitsForTheHold(
    private val owner: AppViewModel,
) : () -> Unit {
    override fun invoke() = owner.settlePending()
}
