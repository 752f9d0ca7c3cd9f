/*
 * Serializable name with its addresses and the time it was recorded, stored under "at".
 */
package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecordedName(
    val name: String,
    val addresses: List<String>,
    @SerialName("at") val atEpoch: Double,
)
