package com.valsalia.android.ui.carry

/**
 * Calls Levers.read() anew on each call; nothing here caches the result.
 */
internal suspend fun readLevers(): CarrySweepModel.Levers = CarrySweepModel.Levers.read()
