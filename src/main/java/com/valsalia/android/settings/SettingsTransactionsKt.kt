@file:JvmName("SettingsTransactionsKt")

package com.valsalia.android.settings

import com.valsalia.core.logic.SettingsStore

fun SyncedSettings.countManualStop() {
    manualStops += 1
}

/**
 * Forgets unsent changes in the store and clears the local change marks for
 * mode and countries.
 */
fun SyncedSettings.forgetUnsentWithTheMarks() {
    SettingsStore.forgetUnsent(this)
    // Both marks return to zero, matching the unsent changes the store just dropped.
    modeChangedHere = 0
    countriesChangedHere = 0
}
