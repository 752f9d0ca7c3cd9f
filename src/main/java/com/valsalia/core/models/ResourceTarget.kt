package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A link endpoint of a resource. */
@Serializable
data class ResourceTarget(
    @SerialName("target_id") val targetID: Long,
    val key: String,
    val label: String,
    val url: String,
    @SerialName("expect_status") val expectStatus: String,
    val sort: Long,
) {
    /** List id; same as [targetID]. */
    val id: Long get() = targetID
}
