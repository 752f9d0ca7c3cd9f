/*
 * Runs the bridge's pmtu step for one server, passing both the handshake deadline and the
 * packetSearch deadline.
 */
package com.valsalia.core.engines

import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

internal suspend fun livePmtu(bridge: NodeCarryEngine.LiveBridge, server: Server): NodeCarryStepResult =
    bridge.pmtu(server, NodeCarryDeadlines.handshake, NodeCarryDeadlines.packetSearch)
