package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// Access state, with its wire value.
@Serializable
enum class AccessState {
    @SerialName("active") Active,
    @SerialName("paused") Paused,
    @SerialName("expired") Expired;

    /**
     * These strings must match the SerialName values and fromRawValue. Changing one without the
     * others splits the wire value.
     */
    val rawValue: String
        get() = when (this) {
            Active -> "active"
            Paused -> "paused"
            Expired -> "expired"
        }

    companion object {
        /// The state for a wire value, or null when it names none.
        fun fromRawValue(raw: String): AccessState? = when (raw) {
            "active" -> Active
            "paused" -> Paused
            "expired" -> Expired
            else -> null
        }
    }
}
