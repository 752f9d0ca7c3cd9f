package com.valsalia.android.ui.carry

import kotlinx.coroutines.flow.Flow

/** Notes every network signature the flow emits. */
internal suspend fun CarrySweepModel.collectRoads(signatures: Flow<String>) {
    // Suspends until the flow completes, noting signatures one at a time in emission order.
    signatures.collect { noteRoad(it) }
}
