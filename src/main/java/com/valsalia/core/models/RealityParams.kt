/*
 * Builds Reality connection parameters from a JSON object, or returns null when the input lacks a
 * usable public key or server name.
 */
package com.valsalia.core.models

data class RealityParams(
    val publicKey: String,
    val shortID: String,
    val serverName: String,
    val flow: String,
) {
    companion object {
        fun from(params: JSONValue?): RealityParams? {
            // A null params object also yields null; short_id and flow are optional and default to
            // an empty string.
            val pub  = params?.get("public_key")?.stringValue?.takeIf { it.isNotEmpty() } ?: return null
            val sni  = params?.get("server_name")?.stringValue?.takeIf { it.isNotEmpty() } ?: return null
            val sid  = params?.get("short_id")?.stringValue ?: ""
            val flow = params?.get("flow")?.stringValue ?: ""
            return RealityParams(pub, sid, sni, flow)
        }
    }
}
