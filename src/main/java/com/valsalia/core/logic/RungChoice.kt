package com.valsalia.core.logic

import com.valsalia.core.models.Server
import com.valsalia.core.models.Transport

/**
 * Pure policy behind this build's credential UI.
 *
 * Transports whose protocol needs a proxy credential are only offered when
 * the server has a myProxyUUID; all others always stay.
 */
object RungChoice {
    /** Protocols that authenticate with the server's myProxyUUID. */
    private val proxyProtocolsNeedingCredential = setOf(
        "vless-reality",
        "vless-xhttp",
        "vmess-ws",
        "vmess-apigw",
    )

    /** True for the transports that carry a user credential. */
    fun needsCredential(protocolName: String): Boolean =
        protocolName in proxyProtocolsNeedingCredential

    /**
     * The rungs this build is allowed to show a user, in the order the server
     * listed them.
     */
    fun credentialed(server: Server): List<Transport> {
        // Server order is kept. Credential protocols are dropped when myProxyUUID is null or
        // empty; any other protocol name always stays.
        return server.transports.filter { transport ->
            !needsCredential(transport.protocolName) || !server.myProxyUUID.isNullOrEmpty()
        }
    }
}
