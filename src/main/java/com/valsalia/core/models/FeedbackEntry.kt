/*
 * Holds one feedback submission with four required fields, two of them serialized under snake_case
 * keys.
 */
package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedbackEntry(
    val text: String,
    val contact: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("device_model") val deviceModel: String,
)
