package com.valsalia.android.settings

/**
 * Runs [settings] blocks against the synced settings as one transaction.
 */
interface SettingsTransactions {
    /**
     * The block's result is returned, which SettingsUpgrade uses as its Outcome.
     */
    fun <T> settings(block: (SyncedSettings) -> T): T
}
