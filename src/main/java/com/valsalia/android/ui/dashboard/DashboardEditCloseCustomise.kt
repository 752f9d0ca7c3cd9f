package com.valsalia.android.ui.dashboard

/** Closes the customise sheet through the model. */
internal class DashboardEditCloseCustomise(private val model: DashboardModel) : () -> Unit {
    /**
     * Implements () -> Unit so it passes anywhere a plain callback is expected.
     */
    override fun invoke() = model.closeCustomise()
}
