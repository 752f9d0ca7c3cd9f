package com.valsalia.android.ui.carry

/** Reads the current carry memory epoch. */
internal suspend fun CarrySweepModel.carryMemoryEpochForFiling(): Long = memory.carryMemoryEpoch
