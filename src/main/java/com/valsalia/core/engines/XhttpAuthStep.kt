package com.valsalia.core.engines

import com.valsalia.core.engines.NodeCarryEngine.LiveBridge
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

/** The xHTTP auth step, bounded by the handshake deadline. */
internal class XhttpAuthStep(private val bridge: LiveBridge) {
    /**
     * Auth uses the handshake deadline, not the carry deadline, and takes no byte budget or
     * connector.
     */
    suspend operator fun invoke(server: Server): NodeCarryStepResult =
        bridge.xhttpAuth(server, NodeCarryDeadlines.handshake)
}
