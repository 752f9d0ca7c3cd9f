/*
 * Holds one deserialized device event, reading JSON created_at into createdAt, and classifies it
 * by matching its type string against three fixed values.
 */
package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A device event.
 */
@Serializable
data class DeviceEvent(
    val id: Long,
    val type: String,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /**
     * Each check is an exact, case-sensitive match, so an unknown type or "Revoked" leaves all
     * three flags false.
     */
    val isRevoked: Boolean get() = type == revokedType
    val isServersChanged: Boolean get() = type == serversChangedType
    val isMessage: Boolean get() = type == messageType

    companion object {
        const val revokedType = "revoked"
        const val serversChangedType = "servers_changed"
        const val messageType = "message"
    }
}
