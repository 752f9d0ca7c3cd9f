/*
 * Requests the controller's intent for one family on one server.
 */
package com.valsalia.android.tunnel

import com.valsalia.core.client.CentralClient

/**
 * One family's answer under Connect-Fleet.
 */
internal class FleetConnectAnswer(
    private val family: String,
    private val controller: TunnelController,
    private val serverID: Long,
) {
    /**
     * The family name travels with its Result, so each answer stays attributable once the answers
     * are gathered.
     */
    suspend fun answer(): Pair<String, Result<CentralClient.IntentResult>> =
        family to controller.askIntent(serverID, family)
}
