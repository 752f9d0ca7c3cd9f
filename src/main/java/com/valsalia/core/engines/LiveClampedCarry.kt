/*
 * Measures a clamped carry through the live bridge, or reports an unresolved target when no carry
 * IP is known.
 */
package com.valsalia.core.engines

import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

internal suspend fun liveClampedCarry(
    carryTargetIP: String?,
    bridge: NodeCarryEngine.LiveBridge,
    target: String,
    server: Server,
    clamp: Long,
): NodeCarryStepResult =
    if (carryTargetIP == null) {
        // Without an IP no bridge call is made, and the shared unresolved result is returned.
        NodeCarryTarget.unresolved
    } else {
        // The clamp value is passed on unchanged with tcpBytes, under separate handshake and carry
        // deadlines.
        bridge.clampedCarry(
            server,
            target,
            carryTargetIP,
            NodeCarryEngine.tcpBytes,
            clamp,
            NodeCarryDeadlines.handshake,
            NodeCarryDeadlines.carry,
        )
    }
