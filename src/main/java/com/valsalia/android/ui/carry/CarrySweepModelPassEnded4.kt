package com.valsalia.android.ui.carry

import com.valsalia.core.models.NodeCarrySweep

/** Saves the merged sweep of a finished pass under the given memory epoch. */
internal suspend fun CarrySweepModel.saveMergedSweep(merged: NodeCarrySweep, epoch: Long) {
    // Uses the caller's epoch instead of re-reading memory before saving.
    memory.saveNodeCarrySweep(merged, epoch)
}
