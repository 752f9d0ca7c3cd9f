package com.valsalia.core.client

import java.time.Instant

import okhttp3.HttpUrl

/**
 * The road-and-door scope a wire failure was inferred on.
 */
data class WireFailureOrigin(
    val baseURL: HttpUrl,
    val startedAt: Instant,
    /**
     * The specific road this origin is bound to, when known. When `null` the
     * scope widens to the base URL alone.
     */
    val road: CentralRoad? = null,
    /**
     * The bound network, when known.
     */
    val network: String? = null,
) {
    /**
     * Whether a failure carrying this origin indicts [door]: the base URL
     * matches and — when this origin is bound to a specific road — that road's
     * door matches the candidate's road key. A road-less origin matches on the
     * base URL alone.
     */
    fun isAbout(door: CentralCandidate): Boolean =
        baseURL == door.baseURL && (road == null || road.door == door.roadKey)
}
