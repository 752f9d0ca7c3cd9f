package com.valsalia.core.client

import com.valsalia.core.models.ResourceResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case keys, and nullable fields default to null so missing keys still
 * decode.
 */
@Serializable
private data class ChecksReport(
    @SerialName("sweep_id") val sweepID: String,
    val results: List<ResourceResult>,
    val country: String? = null,
    val asn: Long? = null,
    @SerialName("as_name") val asName: String? = null,
    @SerialName("transport_protocol") val transportProtocol: String? = null,
)
