package com.valsalia.core.engines

import com.valsalia.core.engines.NodeCarryEngine.LiveBridge
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

/** The WebSocket carry step. Internal — NodeCarryEngine wiring. The byte budget and the carry deadline are named
 * at this invoke site. */
internal class WsCarryStep(
    private val bridge: LiveBridge, private val target: String, private val carryTargetIP: String,
) {
    /**
     * Byte budget 102400 is 100 × 1024, i.e. 100 KiB, the same as the VLESS and xHTTP carry steps.
     */
    suspend operator fun invoke(server: Server, preferIPv6: Boolean, connector: (Long) -> Unit): NodeCarryStepResult =
        bridge.wsCarry(server, target, carryTargetIP, NodeCarryEngine.vlessBytes, NodeCarryDeadlines.carry, connector)
}
