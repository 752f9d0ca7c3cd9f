package com.valsalia.core.engines

import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.engines.NodeCarryEngine.LiveBridge
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

/** The VLESS API step. The central's expected host, the byte budget and the carry deadline are derived here,
 * not passed by the caller. */
internal class VlessApiStep(
    private val bridge: LiveBridge, private val fleetInstall: String, private val central: CentralCandidate,
) {
    /**
     * Budget 32768 is 32 × 1024 (32 KiB), smaller than the carry steps' 100 KiB.
     * central.expectedHost fills both host arguments.
     */
    suspend operator fun invoke(server: Server, preferIPv6: Boolean, connector: (Long) -> Unit): NodeCarryStepResult =
        bridge.vlessAPI(
            server, fleetInstall, central.expectedHost, central.expectedHost,
            32768L, NodeCarryDeadlines.carry, connector,
        )
}
