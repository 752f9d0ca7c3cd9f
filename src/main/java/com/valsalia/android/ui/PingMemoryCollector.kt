package com.valsalia.android.ui

import com.valsalia.core.logic.PingMemory
import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the round memory into the view model. */
internal class PingMemoryCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<PingMemory> {
    /**
     * Runs in the collecting coroutine, once per value, in emission order.
     */
    override suspend fun emit(value: PingMemory) {
        viewModel.pingMemory = value
    }
}
