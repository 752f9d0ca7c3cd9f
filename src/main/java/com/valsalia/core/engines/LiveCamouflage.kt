/*
 * Asks the live bridge to run the camouflage check for a server using the given names map, bounded
 * by the handshake deadline.
 */
package com.valsalia.core.engines

import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

internal suspend fun liveCamouflage(
    bridge: NodeCarryEngine.LiveBridge,
    names: Map<String, String>,
    server: Server,
): NodeCarryStepResult = bridge.camouflage(server, names, NodeCarryDeadlines.handshake)
