package com.valsalia.core.config

import kotlinx.serialization.Serializable

/** The Russian split list Central serves: its [version] (sent back as If-None-Match) and CIDR groups. */
@Serializable
data class SplitRoutes(
    val version: String? = null,
    val groups: Groups? = null,
) {
    @Serializable
    data class Groups(
        val services: List<String> = emptyList(),
        val carriers: List<String> = emptyList(),
    )
}
