package com.valsalia.android.ui.carry

/** Stores the already-bounded carry width the user chose. */
internal suspend fun CarrySweepModel.setNodeCarryWidthBounded(bounded: Int) {
    // No clamping happens here; callers must pass a width that is already bounded.
    memory.setNodeCarryWidth(bounded)
}
