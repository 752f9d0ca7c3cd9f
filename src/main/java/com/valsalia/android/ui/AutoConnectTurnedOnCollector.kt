package com.valsalia.android.ui

import kotlinx.coroutines.flow.FlowCollector

/** Connects right away each time a settings pull turns auto-connect on. */
internal class AutoConnectTurnedOnCollector(private val model: AppViewModel) : FlowCollector<Unit> {
    /**
     * Each emission is one pull that turned auto-connect on; the value carries nothing.
     */
    override suspend fun emit(value: Unit) {
        model.autoConnectNow("after a pull turned it on")
    }
}
