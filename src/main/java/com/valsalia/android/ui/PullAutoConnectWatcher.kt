package com.valsalia.android.ui

import com.valsalia.android.settings.SettingsSync

/** Watches the sync for pulls that turn auto-connect on, for as long as it runs. */
internal class PullAutoConnectWatcher(private val sync: SettingsSync, private val owner: AppViewModel) {
    /**
     * Suspends until the flow completes or the calling coroutine is cancelled.
     */
    suspend fun run(): Nothing = sync.autoConnectTurnedOn.collect(AutoConnectTurnedOnCollector(owner))
}
