package com.valsalia.android.ui.carry

/** Reads the carry-memory epoch that is current when the user signs out. */
internal suspend fun CarrySweepModel.signedOutEpoch(): Long = memory.carryMemoryEpoch
