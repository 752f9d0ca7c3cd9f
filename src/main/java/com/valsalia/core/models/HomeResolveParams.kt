package com.valsalia.core.models

import com.valsalia.core.coreJson
import com.valsalia.core.storage.HomeRelayLevers
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The envelope for a home resolve, encoded as `{"token":"","stun":[""],"identity":{...}}`.
 *
 * `relayOnly` and `relayDebugAltPorts` only add a `relay_only` / `relay_debug_alt_ports` key
 * to the wire when set, so the normal resolve shape is unchanged. [toString] redacts the token
 * and the identity.
 */
data class HomeResolveParams(
    val token: String,
    val stun: List<String>,
    val identity: JSONValue,
    val relayOnly: Boolean,
    /** Alternate relay ports for debugging; sent only when non-empty. */
    val relayDebugAltPorts: List<Int> = emptyList(),
) {
    /**
     * Build the envelope from the raw identity JSON bytes, which are parsed as strict UTF-8
     * JSON into a [JSONValue].
     */
    constructor(
        token: String,
        stun: List<String>,
        identityJSON: ByteArray,
        relayOnly: Boolean,
        relayDebugAltPorts: List<Int> = emptyList(),
    ) : this(token, stun, parseIdentity(identityJSON), relayOnly, relayDebugAltPorts)

    /** Build the envelope with both relay levers read from [store]. */
    constructor(
        store: HomeRelayLevers,
        token: String,
        stun: List<String>,
        identityJSON: ByteArray,
    ) : this(token, stun, identityJSON, store.homeRelayOnly, store.homeRelayDebugAltPorts)

    fun toJsonObject(): JsonObject = buildJsonObject {
        put("token", token)
        put("stun", JsonArray(stun.map { JsonPrimitive(it) }))
        // The identity is re-encoded as a nested JSON value, not as a string, under the "identity"
        // key.
        put("identity", coreJson.encodeToJsonElement(JSONValue.serializer(), identity))
        // The relay_only key is written only when true, so an ordinary resolve leaves the key out
        // entirely.
        if (relayOnly) put("relay_only", true)
        if (relayDebugAltPorts.isNotEmpty()) {
            // Ports go out as JSON numbers in list order. An empty list writes no key at all.
            put("relay_debug_alt_ports", JsonArray(relayDebugAltPorts.map { JsonPrimitive(it) }))
        }
    }

    /**
     * The text is built from the same object, so keys appear in insertion order: token, stun,
     * identity, then the optional relay keys.
     */
    fun toJson(): String = coreJson.encodeToString(JsonObject.serializer(), toJsonObject())

    /**
     * Only token and identity go through redacted. The stun list and the ports print as they are.
     */
    override fun toString(): String =
        "HomeResolveParams(token=${redacted(token)}, stun=$stun, identity=${redacted(identity)}, " +
            "relayOnly=$relayOnly, relayDebugAltPorts=$relayDebugAltPorts)"

    private companion object {
        /**
         * Both the strict UTF-8 decode and the JSON parse run inside unquoted with the label "the
         * identity".
         */
        fun parseIdentity(bytes: ByteArray): JSONValue = unquoted("the identity") {
            val element = coreJson.parseToJsonElement(strictUtf8(bytes))
            coreJson.decodeFromJsonElement(JSONValue.serializer(), element)
        }
    }
}
