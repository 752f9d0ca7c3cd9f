package com.valsalia.android.ui.settings

import com.valsalia.core.client.CentralClient

/** Asks the server to send the e-mail verification again. */
suspend fun CentralClient.resendVerificationEmail() {
    // Nothing is caught here, so a failed send throws to the caller.
    resendEmailVerification()
}
