package com.valsalia.android.tunnel

import com.valsalia.core.models.Server
import com.valsalia.core.models.Transport

/** What one attempt is handed: the node, its transport rung, and the control plane. */
data class FleetTarget(
    val server: Server,
    val rung: Transport?,
    val controlPlane: List<String>,
) {
    val engineLine: String
        get() {
            // With a null rung the line reads "engine awg rung=none — the node's own endpoint
            // server=" followed by the id.
            val protocol = rung?.protocolName ?: "awg"
            val engine = rung?.endpoint ?: "none — the node's own endpoint"
            return "engine $protocol rung=$engine server=${server.id}"
        }
}
