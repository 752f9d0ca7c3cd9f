/*
 * Describes a serializable node record whose toString keeps the access block out of printed
 * output.
 */
package com.valsalia.core.models

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BYONode(
    val id: Long,
    val name: String,
    @Required val kind: String = "home",
    @SerialName("access_block") val accessBlock: String,
    @SerialName("created_at") val createdAt: String
) {
    /**
     * accessBlock goes through redacted; every other field prints as is.
     */
    override fun toString(): String {
        return "BYONode(id=$id, name=$name, kind=$kind, accessBlock=${redacted(accessBlock)}, createdAt=$createdAt)"
    }
}
