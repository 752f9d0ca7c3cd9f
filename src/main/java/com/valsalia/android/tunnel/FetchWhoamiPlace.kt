package com.valsalia.android.tunnel

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.PublicPlace

/** Asks [CentralClient.whoamiPlace] for the public place. */
internal suspend fun CentralClient.fetchWhoamiPlace(): PublicPlace {
    // Suspends until whoamiPlace returns; anything it throws propagates to the caller.
    return whoamiPlace()
}
