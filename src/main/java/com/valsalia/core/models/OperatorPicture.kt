package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One operator segment as seen from this phone.
 *
 * [country] + [asn] identify the network, and [days] is the window the picture
 * covers. An empty [nodes] list is a valid report and still gets sent.
 */
@Serializable
data class OperatorPicture(
    val country: String,
    val asn: Long,
    val days: Long,
    val nodes: List<Node> = emptyList(),
) {
    /**
     * JSON keys are server_id and protocol, so the Kotlin property names can change but these
     * SerialName values must stay.
     */
    @Serializable
    data class Node(
        @SerialName("server_id") val serverID: Long,
        @SerialName("protocol") val transport: String,
        val availability: Double,
    )
}
