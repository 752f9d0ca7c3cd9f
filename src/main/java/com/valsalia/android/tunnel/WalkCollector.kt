package com.valsalia.android.tunnel

import com.valsalia.core.logic.FleetSessionReport
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
 * On each report, publishes the run's word under the controller's lock.
 */
internal class WalkCollector(
    private val controller: TunnelController,
    private val run: TunnelController.FleetRun,
) : FlowCollector<FleetSessionReport?> {
    override suspend fun emit(value: FleetSessionReport?) {
        // The report's content is unused; each emission only republishes the run's word.
        controller.running.withLock { controller.publishWord(run) }
    }
}
