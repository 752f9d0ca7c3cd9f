package com.valsalia.android.ui.carry

import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.core.logic.NodeCarryMemory
import java.time.Instant

/** Files the measured carry batches in the carry memory store. */
internal suspend fun CarrySweepModel.fileCarryUnitsAnswer(
    batches: List<NodeCarryMemory.Batch>,
    at: Instant,
): CarryMemoryStore.CarryFiling = memory.fileCarryUnits(batches, at)
