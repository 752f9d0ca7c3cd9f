package com.valsalia.core.logic

import com.valsalia.core.config.trimmingWhitespaces
import com.valsalia.core.models.NodeCarrySweep
import java.time.Instant

/**
 * What the most recent sweep has to show.
 * Latest result only. It does not fall back to an older sweep when the network
 * changes, because a server working on one ISP says nothing about another.
 */
sealed interface WorkingServers {
    /**
     * A sweep on this network is in flight.
     */
    data class Running(
        val network: String,
        val percent: Int,
        val ways: Int,
        val servers: Int,
    ) : WorkingServers

    /**
     * The network is known, but the latest sweep did not run on it.
     */
    data class NotTested(val network: String) : WorkingServers

    /**
     * The latest sweep ran on this network and has finished; its result is
     * combined with what is remembered for this network.
     */
    data class Tested(
        val network: String,
        val ways: Int,
        val servers: Int,
        val at: Instant,
    ) : WorkingServers

    /**
     * The network's ASN is not known yet.
     */
    data object Detecting : WorkingServers

    companion object {
        /**
         * The name, when the ASN has one.
         * Always shown with the number, never instead of it.
         */
        fun networkLabel(asn: Long, name: String?): String {
            // A name that trims to empty gives the number alone: (64500, "Net A") gives "Net A ·
            // AS64500", and (64500, null) gives "AS64500".
            val trimmed = name?.trimmingWhitespaces()
            return if (trimmed.isNullOrEmpty()) "AS$asn" else "$trimmed · AS$asn"
        }

        /**
         * A sweep's result belongs to the network it ran on, so a sweep on
         * another ASN is never shown.
         */
        fun state(
            sweep: NodeCarrySweep?,
            isSweeping: Boolean,
            memory: Map<Long, NodeCarrySweep>,
            asn: Long?,
            providerName: String?,
        ): WorkingServers {
            // Without an ASN, neither the sweep nor memory is looked at.
            if (asn == null) return Detecting
            val network = networkLabel(asn, providerName)
            // A sweep from another ASN reads as NotTested even while it is still running.
            if (sweep == null || sweep.asn != asn) return NotTested(network)
            return when {
                // A running sweep is shown alone, not merged with memory.
                isSweeping -> {
                    val ways = NodeCarrySummary.waysAndServers(sweep)
                    Running(network, ways.percent, ways.ways, ways.servers)
                }
                else -> {
                    // Merge the finished sweep with what is remembered for
                    // this ASN.
                    val at = NodeCarryEvidence.afterThePass(memory[asn], sweep)
                    val ways = NodeCarrySummary.waysAndServers(at)
                    // The time shown is when the sweep started, not when it finished.
                    Tested(network, ways.ways, ways.servers, sweep.startedAt)
                }
            }
        }
    }
}
