package com.valsalia.android.ui

import com.valsalia.android.home.HomeNodesModel

/** Waits for the first read of the home nodes, then runs the launch restore;
 *  if that did not restore anything, the gate is opened here. */
internal class RestoreAtLaunchTask(private val home: HomeNodesModel, private val owner: AppViewModel) {
    suspend fun run() {
        home.awaitFirstRead()
        owner.launchRestoreWaiting = false
        owner.restoreAtLaunch()
        // Opened here only when nothing was restored, so waiters on the gate still resume.
        if (!owner.launchRestored) owner.launchRestoreGate?.complete(Unit)
    }
}
