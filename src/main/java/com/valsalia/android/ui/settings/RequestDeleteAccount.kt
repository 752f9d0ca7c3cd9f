package com.valsalia.android.ui.settings

import com.valsalia.core.client.CentralClient

/** Asks the server to delete the signed-in account. */
suspend fun CentralClient.requestDeleteAccount() {
    // Exceptions from the call propagate unchanged; nothing is caught or retried here.
    deleteAccount()
}
