package com.valsalia.android.ui.carry

/** Reads the carry memory epoch after the node memory has been forgotten. */
internal suspend fun CarrySweepModel.carryMemoryEpochAfterForget(): Long = memory.carryMemoryEpoch
