/*
 * Lists the ways a recorded flow can end, and gives each a stored string and a display label. The
 * custom serializer writes the raw string and matches it back to an entry on read, so unrecognised
 * stored values still decode instead of failing.
 */
package com.valsalia.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * How a recorded flow ended, serialized as its raw string value.
 */
@Serializable(with = RecordedFlowEnd.Serializer::class)
enum class RecordedFlowEnd(val rawValue: String) {
    Evicted("evicted"),

    Expired("expired"),

    Stop("stop");

    /** Short user-facing label — "at stop" / "expired" / "evicted". */
    val label: String
        get() = when (this) {
            Evicted -> "evicted"
            Expired -> "expired"
            // Only Stop's label differs from its raw value.
            Stop -> "at stop"
        }

    /** Defensive deserializer — falls back to Stop on unknown values. */
    object Serializer : KSerializer<RecordedFlowEnd> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
            "com.valsalia.core.models.RecordedFlowEnd",
            PrimitiveKind.STRING,
        )

        override fun serialize(encoder: Encoder, value: RecordedFlowEnd) {
            encoder.encodeString(value.rawValue)
        }

        override fun deserialize(decoder: Decoder): RecordedFlowEnd {
            val raw = decoder.decodeString()
            // Matching is exact and case-sensitive, so "Expired" or "" both decode as Stop.
            return entries.find { it.rawValue == raw } ?: Stop
        }
    }
}
