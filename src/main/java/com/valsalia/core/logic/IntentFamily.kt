package com.valsalia.core.logic

/**
 * Maps a protocol name to its intent family.
 */
object IntentFamily {
    const val proxy = "proxy"
    const val wg = ""

    /** null for an unknown protocol. */
    fun of(protocolName: String): String? = when (protocolName) {
        "vless-reality", "vmess-ws", "vmess-apigw", "vless-xhttp" -> proxy
        "wg", "awg" -> wg
        else -> null
    }
}
