package com.valsalia.android.ui

import kotlinx.coroutines.Job

/** Waits for the split check to finish. */
internal suspend fun awaitSplitCheck(check: Job) {
    // Returns alike on completion, failure or cancellation; the outcome isn't checked here.
    check.join()
}
