package com.valsalia.android.ui

import com.valsalia.android.settings.SettingsSync
import com.valsalia.core.logic.SettingsStore

/** Runs one settings pull through the sync and hands back its verdict. */
internal class PullVerdictSource(private val sync: SettingsSync) : suspend () -> SettingsStore.PullVerdict? {
    /**
     * Each call runs a fresh pull; no verdict is kept here.
     */
    override suspend operator fun invoke() = sync.pull()
}
