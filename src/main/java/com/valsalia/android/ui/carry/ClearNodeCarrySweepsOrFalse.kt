package com.valsalia.android.ui.carry

import java.io.IOException

/** Clears the stored node carry sweeps; returns false if that failed with an I/O error. */
internal suspend fun CarrySweepModel.clearNodeCarrySweepsOrFalse(): Boolean = try {
    memory.clearNodeCarrySweeps()
    true
} catch (error: IOException) {
    // Only IOException becomes false; any other exception still propagates to the caller.
    false
}
