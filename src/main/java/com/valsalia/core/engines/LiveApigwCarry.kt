/*
 * Forwards an apigw carry request to the live bridge with the server, target, resolved carry IP,
 * the engine's vlessBytes constant and the carry deadline, passing onProgress straight through for
 * progress updates.
 */
package com.valsalia.core.engines

import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

internal suspend fun liveApigwCarry(
    bridge: NodeCarryEngine.LiveBridge,
    target: String,
    carryTargetIP: String,
    server: Server,
    measureCarry: Boolean,
    onProgress: (Long) -> Unit,
): NodeCarryStepResult =
    bridge.apigwCarry(
        server,
        target,
        carryTargetIP,
        NodeCarryEngine.vlessBytes,
        NodeCarryDeadlines.carry,
        onProgress,
    )
