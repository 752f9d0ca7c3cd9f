package com.valsalia.android.ui

import kotlinx.coroutines.delay

/** Retries the revoked sign-out after the given pause. */
internal class RevokedSignOutSchedule(private val pause: Long, private val owner: AppViewModel) {
    suspend fun run() {
        delay(pause)
        // Cleared before retrying, so the retry finds no scheduled run still recorded.
        owner.revokeRetry = null
        owner.retryRevokedSignOut()
    }
}
