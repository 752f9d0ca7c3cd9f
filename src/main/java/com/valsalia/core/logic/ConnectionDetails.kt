package com.valsalia.core.logic

import com.valsalia.core.models.Server

/**
 * The connection-details model: a server's transports in failover order, with
 * whether this app can use each and which one is live.
 */
object ConnectionDetails {
    /**
     * One rung, as the user meets it in the failover order.
     */
    data class Rung(
        val protocolName: String,
        val endpoint: String,
        /** Carrier name; an empty one reads as UDP. */
        val l4: String,
        val priority: Long,
        /** Whether this app speaks the protocol with the given capabilities. */
        val isUsable: Boolean,
        /** Whether this usable rung is the live one. */
        val isCurrent: Boolean,
    ) {
        /** Mechanism + carrier + endpoint, in the words the rest of the app uses. */
        val label: String
            get() = "${ConnectionDetails.name(protocolName)} · ${l4.ifEmpty { "UDP" }.uppercase()} · $endpoint"
    }

    /**
     * The server's transports sorted by priority. [liveRung] is the protocol
     * name of the live transport, or `null` when none is known.
     */
    fun rungs(server: Server, capabilities: TransportCapabilities, liveRung: String?): List<Rung> {
        if (server.transports.isEmpty()) return emptyList()
        // sortedBy is stable, so rungs with equal priority keep the server's order.
        return server.transports
            .sortedBy { it.priority }
            .map { rung ->
                val usable = TransportSupport.speaks(rung.protocolName, capabilities)
                Rung(
                    protocolName = rung.protocolName,
                    endpoint = rung.endpoint,
                    l4 = rung.l4,
                    priority = rung.priority,
                    isUsable = usable,
                    isCurrent = usable && liveRung == rung.protocolName,
                )
            }
    }

    /**
     * What carries traffic: the live rung's name, or otherwise AmneziaWG or
     * WireGuard depending on the server's config. Null without a server.
     */
    fun activeTransportLabel(server: Server?, liveRung: String?): String? {
        if (server == null) return null
        // An empty live name counts as unknown and falls back to the server's config.
        if (!liveRung.isNullOrEmpty()) return name(liveRung)
        return name(if (server.awg != null) "awg" else "wg")
    }

    /** Display name for a protocol; unknown names pass through unchanged. */
    fun name(protocolName: String): String = when (protocolName) {
        "vless-reality" -> "VLESS REALITY"
        "vless-xhttp" -> "XHTTP"
        "vmess-ws" -> "WebSocket"
        "vmess-apigw" -> "API Gateway"
        "wg" -> "WireGuard"
        "awg" -> "AmneziaWG"
        else -> protocolName
    }

    /** "42s" / "2m 07s" / "never". */
    fun formatHandshakeAge(seconds: Double?): String {
        // Null and negative ages both read as "never".
        if (seconds == null || seconds < 0) return "never"
        // Rounds half up to whole seconds, so 59.5 becomes 60 and shows as "1m 00s", and 127.4
        // shows as "2m 07s".
        val total = Math.round(seconds)
        if (total < 60) return "${total}s"
        return "${total / 60}m ${(total % 60).toString().padStart(2, '0')}s"
    }
}
