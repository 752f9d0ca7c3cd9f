/*
 * Turns a recording journal into JSON lines: first one record with the route policy's snapshot,
 * then one record per distinct observed address with its IP version and the policy's decision for
 * it. `addresses` collects flow remote addresses before name-query answers, keeping first-seen
 * order. `lines` builds on it, and any record that fails to serialize is left out instead of
 * ending the output.
 */
package com.valsalia.core.logic

import com.valsalia.core.coreJson
import com.valsalia.core.models.RecordingJournal
import com.valsalia.core.models.TrafficIPVersion

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/** The addresses a recording observed and the policy decision for each, as JSON lines. */
object RecordingRoads {
    fun addresses(journal: RecordingJournal): List<Pair<String, TrafficIPVersion>> {
        val seen = hashSetOf<String>()
        val roads = mutableListOf<Pair<String, TrafficIPVersion>>()
        for (flow in journal.flows) {
            // `add` returns false for an address already seen, so the first occurrence decides its
            // IP version.
            if (seen.add(flow.remoteAddress)) {
                roads.add(flow.remoteAddress to flow.ipVersion)
            }
        }
        for (query in journal.names) {
            for (address in query.addresses) {
                if (seen.add(address)) {
                    roads.add(address to if (":" in address) TrafficIPVersion.V6 else TrafficIPVersion.V4)
                }
            }
        }
        return roads
    }

    fun lines(journal: RecordingJournal, policy: RoutePolicy): String {
        return buildString {
            // An empty journal still yields this single policy line.
            encoded { coreJson.encodeToString(PolicyLine("policy", policy.snapshot)) }?.let {
                appendLine(it)
            }
            for ((address, ip) in addresses(journal)) {
                val line = RoadLine("road", address, ip, policy.decide(address, ip))
                encoded { coreJson.encodeToString(line) }?.let { appendLine(it) }
            }
        }
    }

    /**
     * Only `SerializationException` is caught; null tells callers to skip that line.
     */
    private fun encoded(encode: () -> String): String? =
        try {
            encode()
        } catch (error: SerializationException) {
            null
        }

    @Serializable
    private data class PolicyLine(val k: String, val policy: RoutePolicySnapshot)

    @Serializable
    private data class RoadLine(
        val k: String,
        val address: String,
        val ipVersion: TrafficIPVersion,
        @Serializable(with = RoutePolicyDecisionSerializer::class)
        val decision: RoutePolicyDecision,
    )
}
