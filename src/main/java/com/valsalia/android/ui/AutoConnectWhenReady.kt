package com.valsalia.android.ui

import com.valsalia.android.home.HomeNodesModel

/** Waits for the home model's first read, then runs the auto-connect. */
internal suspend fun autoConnectWhenReady(
    home: HomeNodesModel,
    viewModel: AppViewModel,
    why: String,
    beforeDial: () -> Unit,
) {
    // Must come first, so the auto-connect sees the nodes from the first read.
    home.awaitFirstRead()
    viewModel.autoConnectNow(why, beforeDial)
}
