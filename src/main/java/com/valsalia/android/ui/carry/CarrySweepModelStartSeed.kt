package com.valsalia.android.ui.carry

/** Builds the start-up seed from the memory, the current fleet and the network identity. */
internal suspend fun CarrySweepModel.seed(): CarrySweepModel.Seed = CarrySweepModel.Seed(
    memory,
    fleetNow(),
    network.identity(),
)
