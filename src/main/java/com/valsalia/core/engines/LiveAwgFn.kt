/*
 * Builds the AWG handshake and carry steps for one server. If the bridge is ready, carry is
 * requested and a target IP exists, one bridge session covers both steps under the handshake and
 * carry deadlines. Otherwise the injected awgHandshake runs alone, and the carry step is filled in
 * afterwards based on why the session was skipped.
 */
package com.valsalia.core.engines

import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server
import kotlin.time.Duration

// Runs the full bridge session when carry is possible, otherwise only the handshake.
internal suspend fun liveAwgFn(
    bridgeReady: Boolean,
    carryTargetIP: String?,
    bridge: NodeCarryEngine.LiveBridge,
    target: String,
    awgHandshake: suspend (Server, Duration, (Long) -> Unit) -> NodeCarryEngine.AWGSteps,
    absent: String,
    server: Server,
    measureCarry: Boolean,
    onProgress: (Long) -> Unit,
) =
    if (bridgeReady && measureCarry && carryTargetIP != null) {
        bridge.awgSession(
            server,
            target,
            carryTargetIP,
            NodeCarryEngine.tcpBytes,
            NodeCarryDeadlines.handshake,
            NodeCarryDeadlines.carry,
            onProgress,
        )
    } else {
        // Handshake progress goes to the same onProgress callback the session branch would use.
        val hs = awgHandshake(server, NodeCarryDeadlines.handshake, onProgress)
        // A handshake that is not Ok is returned unchanged, so its own carry step stands and no
        // substitute is added.
        if (hs.handshake.state != NodeCarryState.Ok) {
            hs
        } else if (bridgeReady && measureCarry && carryTargetIP == null) {
            NodeCarryEngine.AWGSteps(hs.handshake, NodeCarryTarget.unresolved)
        } else {
            // The bridge is not ready or carry was not requested, so carry is marked not measured
            // under "bridge" with the caller's absent reason.
            NodeCarryEngine.AWGSteps(
                hs.handshake,
                NodeCarryStepResult.notMeasured("bridge", absent),
            )
        }
    }
