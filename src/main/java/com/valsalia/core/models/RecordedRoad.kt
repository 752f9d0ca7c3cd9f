/*
 * Pairs an address with its traffic IP version and route policy decision as one serializable
 * record.
 */
package com.valsalia.core.models

import com.valsalia.core.logic.RoutePolicyDecision
import com.valsalia.core.logic.RoutePolicyDecisionSerializer
import kotlinx.serialization.Serializable

/**
 * The generated serializer encodes those two fields through the serializers named on them.
 */
@Serializable
public data class RecordedRoad(
    val address: String,
    @Serializable(with = TrafficIPVersion.Serializer::class) val ipVersion: TrafficIPVersion,
    @Serializable(with = RoutePolicyDecisionSerializer::class) val decision: RoutePolicyDecision
)
