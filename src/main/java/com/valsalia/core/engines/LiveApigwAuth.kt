/*
 * Runs the bridge's apigw authentication step for one server under the shared handshake deadline
 * and returns that step's result.
 */
package com.valsalia.core.engines

import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

internal suspend fun liveApigwAuth(bridge: NodeCarryEngine.LiveBridge, server: Server): NodeCarryStepResult =
    bridge.apigwAuth(server, NodeCarryDeadlines.handshake)
