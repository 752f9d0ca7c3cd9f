package com.valsalia.android.tunnel

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.Server

/** Asks [CentralClient.myServers] for the user's servers. */
internal suspend fun CentralClient.fetchMyServers(): List<Server> {
    // Suspends for the server list; an empty list is returned as is.
    return myServers()
}
