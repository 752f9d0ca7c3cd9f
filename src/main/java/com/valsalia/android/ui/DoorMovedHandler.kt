package com.valsalia.android.ui

/** Central reported that the door moved: reload both servers and settings. */
internal fun notifyDoorMoved(viewModel: AppViewModel) {
    // Servers reload first, then settings; both calls get the same reason text.
    viewModel.reloadServers("central: the door moved")
    viewModel.pullSettings("central: the door moved")
}
