/*
 * Holds the assistant request and turns it into JSON through the shared coreJson instance, writing
 * serverID and deviceModel under snake_case keys.
 */
package com.valsalia.core.models

import com.valsalia.core.coreJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

// Request sent to the assistant. Every field is optional.
@Serializable
data class AssistantAsk(
    val lang: String? = null,
    val asn: Long? = null,
    val tunnel: String? = null,
    @SerialName("server_id") val serverID: Long? = null,
    val node: String? = null,
    val transport: String? = null,
    val routing: String? = null,
    @SerialName("device_model") val deviceModel: String? = null,
    val question: String? = null,
    val style: String? = null,
) {
    /**
     * Whether null fields appear in the output depends on the coreJson configuration, not on this
     * class.
     */
    fun json(): String = coreJson.encodeToString(this)
}
