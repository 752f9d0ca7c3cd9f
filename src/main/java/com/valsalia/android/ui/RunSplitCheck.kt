package com.valsalia.android.ui

import com.valsalia.android.splitroutes.SplitRoutesLoader

/**
 * Refreshes the split routes and tells the dashboard when the refresh fetched a new set or found
 * the set unusable. Any other outcome leaves the dashboard alone.
 */
internal suspend fun AppViewModel.runSplitCheck(loader: SplitRoutesLoader) {
    // Only a fetched or unusable set changes what the dashboard shows. With no dashboard, nothing
    // is told.
    when (val outcome = loader.refresh()) {
        is SplitRoutesLoader.Outcome.Fetched,
        is SplitRoutesLoader.Outcome.Unusable -> dashboard?.noteSplitRoutesChanged()
        else -> Unit
    }
}
