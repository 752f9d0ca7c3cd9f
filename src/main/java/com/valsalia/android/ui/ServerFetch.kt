package com.valsalia.android.ui

import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.Server

/** Fetches the servers of the signed-in user. */
internal class ServerFetch {
    /**
     * Whatever central returns is handed back as is, including an empty list.
     */
    suspend fun fetch(client: CentralClient): List<Server> = client.myServers()
}
