package com.valsalia.core.models

import kotlinx.serialization.Serializable

/** Represents a device log entry. */
@Serializable
data class DeviceLogEntry(
    val text: String,
    val note : String
)
