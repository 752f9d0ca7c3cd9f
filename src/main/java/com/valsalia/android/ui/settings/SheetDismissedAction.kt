/*
 * Wraps a ProfileModel so invoking it calls onSheetDismissed, with no arguments.
 */
package com.valsalia.android.ui.settings

private class SheetDismissedAction(private val receiver: ProfileModel) : Function0<Unit> {
    override fun invoke() {
        receiver.onSheetDismissed()
    }
}
