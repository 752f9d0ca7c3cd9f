/*
 * Two client modes, each mapped to a lowercase string that serialization writes and fromRawValue
 * reads back; any other string gives null.
 */
package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ClientMode {
    @SerialName("manual") Manual,
    @SerialName("auto") Auto,
    ;

    /**
     * These strings repeat the SerialName values, so renaming a mode means changing all three
     * places together.
     */
    val rawValue: String get() =
        when (this) {
            Manual -> "manual"
            Auto -> "auto"
        }

    companion object {
        fun fromRawValue(raw: String): ClientMode? =
            when (raw) {
                "manual" -> Manual
                "auto" -> Auto
                else -> null
            }
    }
}
