/*
 * Serializable snapshot of a tunnel carry sweep, defaulting its timestamp to now and its id to an
 * uppercase random UUID. The nested gate remembers the last admitted instant to throttle writes.
 */
package com.valsalia.core.models

import java.time.Instant
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class TunnelCarrySweep(
    val sweep: NodeCarrySweep?,
    val running: Boolean,
    val held: String?,
    val evidence: Boolean,
    val epoch: Long,
    @Required
    @Serializable(with = Iso8601Instant::class)
    val at: Instant = Instant.now(),
    @Required
    val id: String = UUID.randomUUID().toString().uppercase(),
) {
    class WriteGate {
        private var last: Instant? = null

        fun admit(
            at: Instant = Instant.now(),
            force: Boolean = false,
        ): Boolean {
            // Admits at most one write per [every] unless forced.
            val last = last
            // Elapsed time is rebuilt as a Kotlin Duration from seconds plus nanos; with last at
            // 10.0s, a call at 10.9s is refused and one at 11.0s admitted.
            if (force || last == null ||
                java.time.Duration.between(last, at).let { it.seconds.seconds + it.nano.nanoseconds } >= every
            ) {
                this.last = at
                return true
            }
            return false
        }

        companion object {
            val every: Duration = 1.seconds
        }
    }
}
