/*
 * Runs the bridge's reality authentication step for one server under the shared handshake
 * deadline.
 */
package com.valsalia.core.engines

import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

internal suspend fun liveRealityAuth(bridge: NodeCarryEngine.LiveBridge, server: Server): NodeCarryStepResult =
    bridge.realityAuth(server, NodeCarryDeadlines.handshake)
