/*
 * Models one family member's device as a record that kotlinx.serialization can encode and decode.
 */
package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; missing fields become null, and two use snake_case keys.
 */
@Serializable
data class FamilyMemberDevice(
    val id: Long,
    val description: String? = null,
    val name: String? = null,
    @SerialName("device_model") val deviceModel: String? = null,
    @SerialName("last_seen") val lastSeen: String? = null,
)
