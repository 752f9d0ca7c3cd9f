package com.valsalia.core.models

import java.time.Instant

import kotlinx.serialization.Serializable

/** One sweep over a server's resources. */
@Serializable
data class ResourceSweep(
    val serverID: Long,
    @Serializable(with = Iso8601Instant::class) val startedAt: Instant,
    val rows: List<ResourceRow>,
) {
    val total: Int get() = rows.size
    /**
     * Rows without a result count as neither ok nor settled, so okCount never exceeds
     * settledCount, which never exceeds total.
     */
    val okCount: Int get() = rows.count { it.result?.ok == true }
    val settledCount: Int get() = rows.count { it.result != null }

    /** All results in this sweep (samples and baselines), skipping missing ones. */
    val wireResults: List<ResourceResult>
        get() = rows.flatMap { listOfNotNull(it.result, it.baseline) }

    companion object { const val homeNodeServerID: Long = -1L }
}
