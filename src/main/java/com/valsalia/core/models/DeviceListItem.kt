package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a device as returned by the backend.
 */
@Serializable
data class DeviceListItem(
    /** The backend's identifier for the device. */
    val id: Long,
    /** A friendly name for the device. */
    val name: String,
    /** The system name of the device. */
    @SerialName("system_name") val systemName: String,
    /** An optional description. */
    val description: String? = null,
    /** The model of the device. */
    @SerialName("device_model")  val deviceModel: String,
    /** The timestamp of when the device was created. */
    @SerialName("created_at") val createdAt: String,
    /** The timestamp of when the device was last seen, if known. */
    @SerialName("last_seen") val lastSeen: String? = null,
    /** A boolean flag indicating if this model represents the current device. */
    @SerialName("is_current") val isCurrent: Boolean,
    /**
     * The total bytes received by the device, or `null` if not reported.
     */
    @SerialName("rx_bytes")  val rxBytes: Long? = null,
    /**
     * The total bytes transmitted by the device, or `null` if not reported.
     */
    @SerialName("tx_bytes") val txBytes: Long? = null
)
