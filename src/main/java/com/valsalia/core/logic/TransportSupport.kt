package com.valsalia.core.logic

/**
 * What this build can dial at all, from the given capabilities — no process work, so it is safe to
 * evaluate anywhere. The one predicate for "is this transport here".
 */
object TransportSupport {

    /**
     * Unknown names are false, so `offeredBy` hides them. "vmess-apigw" needs both the WS engine
     * and the door; the WS engine alone is not enough.
     */
    fun speaks(protocolName: String, capabilities: TransportCapabilities): Boolean = when (protocolName) {
        "wg", "vless-reality" -> true
        "awg" -> true
        "vmess-ws" -> capabilities.hasWSEngine
        "vmess-apigw" -> capabilities.hasWSEngine && capabilities.hasAPIGWDoor
        "vless-xhttp" -> capabilities.hasXHTTPEngine
        else -> false
    }
}
