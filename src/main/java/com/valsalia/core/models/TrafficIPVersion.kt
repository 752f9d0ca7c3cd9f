/*
 * Maps the integer packet version on the wire to an enum entry and a display label, writing each
 * entry as its raw Int. Decoding matches 4 and 6, and any other number, including 0, becomes
 * Unknown.
 */
package com.valsalia.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Concrete packet version retained for a traffic pair. */
@Serializable(with = TrafficIPVersion.Serializer::class)
public enum class TrafficIPVersion(public val rawValue: Int) {
    /** Fallback for a raw value this build does not recognise. */
    Unknown(0),
    V4(4),
    V6(6);

    public val label: String
        get() = when (this) {
            V4 -> "IPv4"
            V6 -> "IPv6"
            Unknown -> "IP"
        }

    object Serializer : KSerializer<TrafficIPVersion> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("com.valsalia.core.models.TrafficIPVersion", PrimitiveKind.INT)

        override fun deserialize(decoder: Decoder): TrafficIPVersion {
            val rawValue = decoder.decodeInt()
            // A value such as 5 decodes to Unknown, which is written back as 0, so the original
            // number is lost.
            return TrafficIPVersion.entries.firstOrNull { it.rawValue == rawValue } ?: Unknown
        }

        override fun serialize(encoder: Encoder, value: TrafficIPVersion) {
            encoder.encodeInt(value.rawValue)
        }
    }
}
