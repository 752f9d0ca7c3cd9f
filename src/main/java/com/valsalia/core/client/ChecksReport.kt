/*
 * Serializable report that pairs a sweep id with its resource results, plus optional country, ASN,
 * network name and transport fields for the phone, under snake_case JSON keys.
 */
package com.valsalia.core.client

import com.valsalia.core.models.ResourceResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ChecksReport(
    @SerialName("sweep_id") val sweepId: String,
    val results: List<ResourceResult>,
    @SerialName("country") val phoneCountry: String? = null,
    @SerialName("asn") val phoneAsn: Long? = null,
    @SerialName("as_name") val phoneAsName: String? = null,
    @SerialName("transport_protocol") val transportProtocol: String? = null,
)
