package com.valsalia.core.config

import com.valsalia.core.models.APIGWParams
import com.valsalia.core.models.JSONValue
import com.valsalia.core.models.RealityParams
import com.valsalia.core.models.Transport
import com.valsalia.core.models.WSParams
import com.valsalia.core.models.XHTTPParams
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.math.abs
import kotlin.math.floor

/**
 * [XrayConfig] renders a [Transport] into an Xray JSON configuration: one TUN inbound and a
 * single proxy outbound, serialised through [SortedKeysJSON]. The bind interface and the local
 * door port are inputs; this file never looks anything up.
 */
object XrayConfig {
    const val proxyOutboundTag = "proxy"
    const val visionFlow = "xtls-rprx-vision"

    /** Client flow used when the server serves [visionFlow]. */
    const val visionFlowCarryingUDP443 = "xtls-rprx-vision-udp443"

    const val defaultWSSecurity = "aes-128-gcm"

    internal val wsSecurities = listOf("aes-128-gcm", "chacha20-poly1305")

    /** Strict Swift `Int(String)`: plain decimal integers only. */
    private val swiftInt = Regex("[+-]?[0-9]+")

    /**
     * How the WS outbound is kept off the tunnel.
     *
     *   [Interface]      — the outbound is bound to the interface passed to [render];
     *                      a missing interface is refused with NoPhysicalInterface.
     *   [AppExclusion]   — no binding is rendered and bindInterface is ignored.
     */
    enum class WSFence { Interface, AppExclusion }

    /**
     * Render [transport] into config bytes. Throws [Failure] cases for
     * configurations that cannot safely carry a connection.
     *
     * [bindInterface] is required when [wsFence] is [WSFence.Interface] and
     * ignored for [WSFence.AppExclusion].
     *
     * [localDoorPort] is the local port the API Gateway rung dials; a missing
     * or non-positive port fails with NoAPIGatewayDoor.
     */
    fun render(
        transport: Transport,
        proxyUUID: String,
        mtu: Int,
        bindInterface: String? = null,
        localDoorPort: Int? = null,
        wsFence: WSFence = WSFence.Interface,
    ): ByteArray {
        // Checked before any outbound is built, so a missing credential is reported ahead of every
        // params or endpoint failure.
        if (proxyUUID.isEmpty()) throw Failure.NoProxyCredential
        val proxy: JsonObject =
            when (transport.protocolName) {
                "vless-xhttp" -> xhttpOutbound(transport, proxyUUID)
                "vmess-ws" -> wsOutbound(transport, proxyUUID, bindInterface, wsFence)
                "vmess-apigw" -> apigwOutbound(transport, proxyUUID, localDoorPort)
                else -> realityOutbound(transport, proxyUUID)
            }

        val root =
            buildJsonObject {
                putJsonObject("log") {
                    put("loglevel", "warning")
                    put("access", "none")
                }
                putJsonArray("inbounds") {
                    addJsonObject {
                        put("tag", "tun-in")
                        put("protocol", "tun")
                        putJsonObject("settings") {
                            put("name", "utun")
                            // The mtu is written exactly as given under the capitalised "MTU" key.
                            put("MTU", mtu)
                        }
                    }
                }
                putJsonArray("outbounds") {
                    // The proxy is the only outbound, so proxyOutboundTag is the sole tag every
                    // route can reach.
                    add(proxy)
                }
            }
        // Serialised through SortedKeysJSON, so the output does not depend on the order keys were
        // added above.
        return SortedKeysJSON.data(root)
    }

    // -- Outbounds -------------------------------------------------------------

    private fun realityOutbound(
        transport: Transport,
        proxyUUID: String,
    ): JsonObject {
        val p = RealityParams.from(transport.params) ?: throw Failure.UnusableRealityParams
        val (host, port) = hostAndPort(transport.endpoint)
        val realitySettings =
            buildJsonObject {
                put("serverName", p.serverName)
                put("publicKey", p.publicKey)
                put("fingerprint", "hellochrome_120")
                // An empty shortID is left out of the object rather than sent as "".
                if (p.shortID.isNotEmpty()) put("shortId", p.shortID)
            }
        val user =
            buildJsonObject {
                put("id", proxyUUID)
                put("encryption", "none")
                clientFlow(p.flow)?.let { put("flow", it) }
            }
        return buildJsonObject {
            put("tag", proxyOutboundTag)
            put("protocol", "vless")
            putJsonObject("settings") {
                putJsonArray("vnext") {
                    addJsonObject {
                        put("address", host)
                        put("port", port)
                        putJsonArray("users") {
                            add(user)
                        }
                    }
                }
            }
            putJsonObject("streamSettings") {
                put("network", "raw")
                put("security", "reality")
                put("realitySettings", realitySettings)
            }
        }
    }

    /**
     * The client flow from the served flow: an empty served flow is omitted,
     * [visionFlow] becomes [visionFlowCarryingUDP443], and every other value
     * passes through verbatim.
     */
    internal fun clientFlow(served: String): String? {
        // An empty served flow returns null, and callers then omit the "flow" key entirely instead
        // of writing an empty string.
        if (served.isEmpty()) return null
        if (served == visionFlow) return visionFlowCarryingUDP443
        return served
    }

    private fun xhttpOutbound(
        transport: Transport,
        proxyUUID: String,
    ): JsonObject {
        val p = XHTTPParams.from(transport.params) ?: throw Failure.UnusableXHTTPParams
        val (host, port) = hostAndPort(transport.endpoint)
        // Unknown modes fail loudly; an absent mode normalises to auto.
        val mode = normalisedMode(p.mode)
        val realitySettings =
            buildJsonObject {
                put("serverName", p.serverName)
                put("publicKey", p.publicKey)
                put("fingerprint", "chrome")
                if (p.shortID.isNotEmpty()) put("shortId", p.shortID)
            }
        return buildJsonObject {
            put("tag", proxyOutboundTag)
            put("protocol", "vless")
            putJsonObject("settings") {
                putJsonArray("vnext") {
                    addJsonObject {
                        put("address", host)
                        put("port", port)
                        putJsonArray("users") {
                            addJsonObject {
                                put("id", proxyUUID)
                                put("encryption", "none")
                            }
                        }
                    }
                }
            }
            putJsonObject("streamSettings") {
                put("network", "xhttp")
                put("security", "reality")
                put("realitySettings", realitySettings)
                putJsonObject("xhttpSettings") {
                    put("path", p.path)
                    put("mode", mode)
                    // Extra XHTTP settings pass through when present.
                    p.extra?.let { put("extra", foundation(it)) }
                }
            }
        }
    }

    /** Converts a [JSONValue] into a [JsonElement]. */
    private fun foundation(value: JSONValue): JsonElement =
        when (value) {
            is JSONValue.Null -> JsonNull
            is JSONValue.Bool -> JsonPrimitive(value.value)
            is JSONValue.String -> JsonPrimitive(value.value)
            is JSONValue.Number -> {
                val d = value.value
                // Whole doubles below 1e17 in magnitude print as integers.
                if (d == floor(d) && abs(d) < 1e17) {
                    JsonPrimitive(d.toLong())
                } else {
                    JsonPrimitive(d)
                }
            }
            is JSONValue.Array -> JsonArray(value.value.map { foundation(it) })
            is JSONValue.Object -> {
                // Keys and nesting are kept. Each value is converted recursively, so nested
                // numbers get the same integer rule.
                JsonObject(
                    value.value.mapValues {
                        foundation(
                            it.value,
                        )
                    },
                )
            }
        }

    internal val knownModes = listOf("auto", "packet-up", "stream-up", "stream-one")

    private fun normalisedMode(mode: String): String {
        // Unlike security, the mode is not trimmed and matching is case-sensitive, so " auto" or
        // "Auto" throws.
        if (mode.isEmpty()) return "auto"
        if (mode !in knownModes) throw Failure.UnknownXHTTPMode(mode)
        return mode
    }

    private fun wsOutbound(
        transport: Transport,
        proxyUUID: String,
        bindInterface: String?,
        fence: WSFence,
    ): JsonObject {
        val p = WSParams.from(transport.params) ?: throw Failure.UnusableWSParams
        // Interface fence: the outbound is bound to the given interface, which must not be
        // blank. App-exclusion fence: no binding is rendered and bindInterface is ignored.
        val tunnelDevice: String? =
            if (fence == WSFence.Interface) {
                // A null interface is treated like a blank one. This check runs before the
                // endpoint is parsed, so a missing interface wins over a malformed endpoint.
                val raw = (bindInterface ?: "").trimmingWhitespaces()
                if (raw.isEmpty()) throw Failure.NoPhysicalInterface
                raw
            } else {
                null
            }
        // Under AppExclusion no interface is ever inspected, so a blank bindInterface is harmless
        // there.
        val (host, port) = hostAndPort(transport.endpoint)
        val security = normalisedSecurity(p.security)
        return buildJsonObject {
            put("tag", proxyOutboundTag)
            put("protocol", "vmess")
            putJsonObject("settings") {
                putJsonArray("vnext") {
                    addJsonObject {
                        put("address", host)
                        put("port", port)
                        putJsonArray("users") {
                            addJsonObject {
                                put("id", proxyUUID)
                                put("security", security)
                            }
                        }
                    }
                }
            }
            putJsonObject("streamSettings") {
                put("network", "ws")
                put("security", "tls")
                putJsonObject("tlsSettings") {
                    // The same host is used for the TLS server name and the WebSocket Host header,
                    // so both always agree.
                    put("serverName", p.host)
                    put("fingerprint", "chrome")
                }
                putJsonObject("wsSettings") {
                    put("path", p.path)
                    put("host", p.host)
                }
                // Only the interface fence binds the outbound to an interface.
                tunnelDevice?.let {
                    putJsonObject("sockopt") {
                        put("interface", it)
                    }
                }
            }
        }
    }

    private fun apigwOutbound(
        transport: Transport,
        proxyUUID: String,
        localDoorPort: Int?,
    ): JsonObject {
        val p = APIGWParams.from(transport.params) ?: throw Failure.UnusableAPIGWParams
        // Null, zero and negative ports all fail. The endpoint in transport is never read on this
        // path, because the outbound always dials the loopback door.
        val port = localDoorPort?.takeIf { it > 0 } ?: throw Failure.NoAPIGatewayDoor
        val security = normalisedSecurity(p.security)
        return buildJsonObject {
            put("tag", proxyOutboundTag)
            put("protocol", "vmess")
            putJsonObject("settings") {
                putJsonArray("vnext") {
                    addJsonObject {
                        // Traffic goes to the local door, and the door reaches the gateway. No TLS
                        // settings are rendered because the hop is loopback.
                        put("address", "127.0.0.1")
                        put("port", port)
                        putJsonArray("users") {
                            addJsonObject {
                                put("id", proxyUUID)
                                put("security", security)
                            }
                        }
                    }
                }
            }
            putJsonObject("streamSettings") {
                put("network", "ws")
                putJsonObject("wsSettings") {
                    put("path", p.path)
                }
            }
        }
    }

    private fun normalisedSecurity(security: String): String {
        // Whitespace-only input falls back to the default. Matching is case-sensitive, so
        // "AES-128-GCM" or "auto" is refused rather than passed through.
        val trimmed = security.trimmingWhitespaces()
        if (trimmed.isEmpty()) return defaultWSSecurity
        if (trimmed !in wsSecurities) throw Failure.UnsafeWSSecurity(trimmed)
        return trimmed
    }

    /**
     * Split `host:port` on the LAST colon and validate the port as 1...65535. Bracketed
     * IPv6 literals have their brackets stripped.
     */
    private fun hostAndPort(endpoint: String): Pair<String, Int> {
        // Splitting on the last colon keeps IPv6 colons inside the host part.
        val colon = endpoint.lastIndexOf(':')
        val portString = if (colon >= 0) endpoint.substring(colon + 1) else ""
        // Strict integer parse: plain decimal digits with one optional leading sign, no
        // underscores or whitespace; digit strings that overflow Long fail.
        val port =
            if (portString.matches(swiftInt)) {
                // The regex allows a leading sign, so "+443" yields 443 and "-1" is refused by the
                // range check. Digit strings too long for Long give null and are refused, not
                // wrapped.
                val parsed = portString.toLongOrNull()
                // Accepts 1 to 65535 only, so 0 and 65536 are malformed.
                if (parsed == null || parsed <= 0 || parsed >= 65536) {
                    throw Failure.MalformedEndpoint(endpoint)
                }
                parsed.toInt()
            } else {
                throw Failure.MalformedEndpoint(endpoint)
            }
        // Reached only when a colon exists, because an empty port string fails the regex and
        // throws first, so substring never sees -1. For "[::1]:443" the last colon splits off
        // "443" and the host "[::1]" loses its brackets to become "::1".
        var host = endpoint.substring(0, colon)
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length - 1)
        }
        if (host.isEmpty()) throw Failure.MalformedEndpoint(endpoint)
        return host to port
    }

    /** Singleton failures ([shared]) carry no suppression list and no stack trace. */
    sealed class Failure(message: String, shared: Boolean = false) :
        Exception(message, null, !shared, !shared) {
        data object NoProxyCredential : Failure("no proxy credential for this device", true)

        data object UnusableRealityParams : Failure("the REALITY rung's params cannot carry a connection", true)

        data object UnusableXHTTPParams : Failure("the XHTTP rung's params cannot carry a connection", true)

        data class UnknownXHTTPMode(val mode: String) : Failure("unknown XHTTP mode \"${mode}\"")

        data object UnusableWSParams : Failure("the WS rung has no host", true)

        data object NoPhysicalInterface : Failure("no physical interface to bind the WS outbound to", true)

        data class UnsafeWSSecurity(val security: String) : Failure("unsafe VMess security \"${security}\"")

        data object UnusableAPIGWParams : Failure("the API Gateway rung has no door name or address", true)

        data object NoAPIGatewayDoor : Failure("no local API Gateway door", true)

        data class MalformedEndpoint(val endpoint: String) : Failure("malformed endpoint \"${endpoint}\"")
    }
}
