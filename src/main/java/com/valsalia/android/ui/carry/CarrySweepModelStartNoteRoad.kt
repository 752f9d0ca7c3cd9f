package com.valsalia.android.ui.carry

/**
 * Records a network signature together with whether the tunnel is currently
 * down.
 */
internal fun CarrySweepModel.noteRoad(signature: String) {
    // The tunnel state is sampled for each signature as it arrives.
    noteProviderRoad(signature, tunnelIsDown())
}
