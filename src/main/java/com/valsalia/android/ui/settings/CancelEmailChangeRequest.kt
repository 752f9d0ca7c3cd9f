package com.valsalia.android.ui.settings

import com.valsalia.core.client.CentralClient

/** Cancels a pending e-mail change. */
suspend fun CentralClient.cancelEmailChangeRequest() {
    // No try/catch here, so any exception reaches the caller unchanged.
    cancelEmailChange()
}
