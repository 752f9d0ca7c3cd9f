package com.valsalia.core.client

import com.valsalia.core.models.Server
import com.valsalia.core.models.Transport
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Control-front сервера пула (`host:port`) — дополнительный кандидат для CentralClient.
 */
@Serializable
data class ControlFront(
    val host: String,
    val port: Int,
) {
    /**
     * hostOf keeps IPv6 brackets, so the URL parses; a host invalid in a URL makes toHttpUrl
     * throw.
     */
    fun candidate(expectedHost: String, hostHeader: String? = null): CentralCandidate =
        CentralCandidate(
            baseURL = "https://$host:$port".toHttpUrl(),
            expectedHost = expectedHost,
            hostHeader = hostHeader,
        )

    companion object {
        /**
         * Control-front'ы серверов в исходном порядке, без повторов пары `host:port`.
         * Серверы с портом вне 1..65535 или без хоста в endpoint пропускаются.
         */
        fun from(servers: List<Server>): List<ControlFront> {
            val seen = HashSet<String>()
            return servers.mapNotNull { server ->
                if (server.frontPort <= 0 || server.frontPort > 65535) return@mapNotNull null
                val host = hostOf(server.endpoint) ?: return@mapNotNull null
                // The key is host plus port, so one host on two ports gives two fronts. The first
                // occurrence wins.
                if (host.isEmpty() || !seen.add("$host:${server.frontPort}")) return@mapNotNull null
                ControlFront(host, server.frontPort.toInt())
            }
        }

        /**
         * Хосты серверов, у которых есть транспорт `vless-reality`, в исходном порядке,
         * без повторов.
         */
        fun rungHosts(servers: List<Server>): List<String> {
            val seen = HashSet<String>()
            return servers.mapNotNull { server ->
                if (server.transports.none { it.protocolName == "vless-reality" }) return@mapNotNull null
                // Dedup is by host alone, and only non-empty hosts are recorded in seen.
                hostOf(server.endpoint)?.takeIf { it.isNotEmpty() && seen.add(it) }
            }
        }

        /**
         * Хост из `host:port` (включая `[v6]:port`); голый хост возвращается как есть.
         * null, если хост пуст или `[` не закрыта.
         */
        internal fun hostOf(endpoint: String): String? {
            if (endpoint.startsWith("[")) {
                // -1 means an unclosed bracket. Brackets are kept: "[::1]:443" gives "[::1]".
                val end = endpoint.indexOf(']').takeIf { it > 0 } ?: return null
                return endpoint.substring(0, end + 1)
            }
            // The last colon splits off the port: "h.example:443" gives "h.example". With no
            // colon, the whole endpoint is returned.
            val colon = endpoint.lastIndexOf(':').takeIf { it >= 0 } ?: return endpoint.ifEmpty { null }
            return endpoint.substring(0, colon).ifEmpty { null }
        }
    }
}
