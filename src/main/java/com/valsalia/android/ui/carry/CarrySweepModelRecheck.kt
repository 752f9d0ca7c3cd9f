package com.valsalia.android.ui.carry

/** Re-checks one node, by its id, at the user's request. */
suspend fun CarrySweepModel.recheckNode(id: Long) {
    // Forwards to the general sweep with a fixed label and only this id.
    sweepNodeCarry("one node, by hand", id)
}
