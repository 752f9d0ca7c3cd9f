/*
 * Suspends while copying every emitted ping memory into the view model.
 */
package com.valsalia.android.ui

import com.valsalia.android.servers.PingRounds

internal suspend fun collectPingMemory(
    rounds: PingRounds,
    viewModel: AppViewModel,
) {
    rounds.memory.collect(PingMemoryCollector(viewModel))
}
