package com.valsalia.core.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class HomeNode(
    val id: String,
    val name: String,
    val nodePub: String,
    val locked: Boolean,
    /** ID узла в центральной базе; `null` для узла, добавленного вручную. */
    val centralID: Long? = null,
) {
    val isFromCentral: Boolean
        get() = centralID != null

    /**
     * nodePub is passed through redacted instead of being printed in full.
     */
    override fun toString(): String =
        "HomeNode(id=$id, name=$name, nodePub=${redacted(nodePub)}, locked=$locked, centralID=$centralID)"

    /**
     * The "central:" and "manual:" prefixes keep the two kinds of id from colliding, even if a
     * UUID string looked numeric.
     */
    companion object {
        /** Один и тот же `centralID` всегда даёт один и тот же `id`. */
        fun centralID(id: Long) = "central:$id"

        /** Каждый вызов даёт новый случайный `id`. */
        fun manualID() = "manual:${UUID.randomUUID()}"
    }
}
