package com.valsalia.core.models

import java.time.Instant
import kotlin.time.Duration
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Lifetime uptime aggregate for a single server.
 *
 * [seconds] is summed tunnel uptime; [sessions] is the connect count;
 * [lastConnectedAt] is the most recent session start.
 */
@Serializable
data class NodeUsage(
    @Required
    @Serializable(with = SecondsDuration::class)
    val seconds: Duration = Duration.ZERO,
    @Required
    val sessions: Long = 0,
    @Serializable(with = Iso8601Instant::class)
    val lastConnectedAt: Instant? = null,
)
