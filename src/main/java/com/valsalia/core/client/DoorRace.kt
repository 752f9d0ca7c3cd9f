package com.valsalia.core.client

import java.time.Instant
import okhttp3.HttpUrl

/**
 * The result of the last race: how long it took and one row per candidate.
 *
 * [network] names the network the race was run for.
 */
data class DoorRace(
    val network: String,
    val took: Double,
    val rows: List<DoorRaceRow>,
    val finishedAt: Instant = Instant.now(),
) {
    /** Every row that was started at all. */
    val started: Int get() = rows.count { it.outcome !is DoorRaceRow.Outcome.NotStarted }

    /** Everyone whose answer came whole: the winner, and any that finished later. */
    val answered: Int get() = rows.count { it.outcome is DoorRaceRow.Outcome.Won || it.outcome is DoorRaceRow.Outcome.Answered }

    companion object {
        /**
         * Joins each candidate (in the field's order) with what there is to say
         * about it once the race was over. Only the first fact per road counts;
         * facts for roads outside the field are ignored.
         */
        fun rows(
            field: List<TaggedCandidate>,
            facts: List<DoorProbeFact>,
            winner: CentralCandidate?,
        ): List<DoorRaceRow> {
            val byRoad = linkedMapOf<String, DoorProbeFact>()
            // putIfAbsent keeps the first fact seen for a road, so a later fact for the same
            // roadKey never replaces it.
            facts.forEach { fact -> byRoad.putIfAbsent(fact.candidate.roadKey, fact) }
            return field.map { entry ->
                val host = entry.candidate.baseURL.host
                // The port is shown only when it differs from the scheme's default: https on 443
                // gives "host", while on 8443 it gives "host:8443".
                val address = if (entry.candidate.baseURL.port != HttpUrl.defaultPort(entry.candidate.baseURL.scheme)) {
                    "$host:${entry.candidate.baseURL.port}"
                } else host
                val fact = byRoad[entry.candidate.roadKey]
                DoorRaceRow(
                    host = host,
                    address = address,
                    source = entry.source,
                    outcome = when {
                        // No fact for the road means the probe never ran, which is not the same as
                        // being cancelled.
                        fact == null -> DoorRaceRow.Outcome.NotStarted
                        // ok is checked before cancelled, so a fact that is both counts as an
                        // answer. The winner is matched by ==, so the candidate's equals decides.
                        fact.ok && entry.candidate == winner -> DoorRaceRow.Outcome.Won(fact.seconds)
                        fact.ok -> DoorRaceRow.Outcome.Answered(fact.seconds)
                        fact.cancelled -> DoorRaceRow.Outcome.Cancelled(fact.seconds)
                        else -> DoorRaceRow.Outcome.Refused(fact.seconds, fact.why)
                    },
                    pull = fact?.let { DoorRaceRow.Pull(wanted = it.wanted, received = it.received) },
                    viaNodeID = entry.candidate.via?.nodeID,
                )
            }
        }
    }
}
