package com.valsalia.android.ui.carry

/** Marks the pass as failed with the exception that ended it. */
internal suspend fun CarrySweepModel.reportPassFailure(pass: CarrySweepModel.Pass, e: Throwable) {
    // The exception handler launches this suspending function, which only forwards to passFailed.
    passFailed(pass, e)
}
