package com.valsalia.android.tunnel

import com.valsalia.core.client.CentralClient

/** Asks [CentralClient.connectIntent] for the given [id] and [family]. */
internal suspend fun CentralClient.connectIntentFor(
    id: Long,
    family: String,
): CentralClient.IntentResult {
    // Suspends until connectIntent returns; id and family pass through unchanged.
    return connectIntent(id, family)
}
