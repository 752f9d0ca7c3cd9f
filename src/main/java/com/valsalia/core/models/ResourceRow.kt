package com.valsalia.core.models

import kotlinx.serialization.Serializable

/** One row: a target plus its latest (optional) result and (optional) baseline result. */
@Serializable
data class ResourceRow(
    val target: ResourceTarget,
    val result: ResourceResult? = null,
    val baseline: ResourceResult? = null,
) {
    /**
     * Derived from the target on each read and has no backing field, so it is not serialized.
     */
    val id: Long get() = target.targetID
}
