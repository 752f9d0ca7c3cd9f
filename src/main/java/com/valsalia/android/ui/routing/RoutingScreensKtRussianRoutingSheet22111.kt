package com.valsalia.android.ui.routing

/** The routing sheet's reference to [RoutingModel.done]. */
internal class RussianRoutingSheetDone(private val receiver: RoutingModel) : () -> Unit {
    /**
     * Each call forwards to done on the model given at construction.
     */
    override fun invoke() {
        receiver.done()
    }
}
