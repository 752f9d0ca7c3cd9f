package com.valsalia.android.ui.dashboard

/** Opens the customise sheet through the model. */
internal class DashboardAppearanceOpenCustomise(private val model: DashboardModel) : () -> Unit {
    /**
     * Implements () -> Unit so it passes anywhere a plain callback is expected.
     */
    override fun invoke() = model.openCustomise()
}
