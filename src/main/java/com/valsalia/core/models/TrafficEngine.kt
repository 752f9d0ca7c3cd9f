/*
 * Maps traffic-engine names on the wire to enum entries and back, writing each entry as its raw
 * string. There are two lookups: the companion invoke returns null for a string that matches no
 * entry, while the serializer turns any such string into Unknown so decoding does not fail.
 */
package com.valsalia.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Traffic-engine identity. */
@Serializable(with = TrafficEngine.Serializer::class)
public enum class TrafficEngine(public val rawValue: String) {
    Awg("awg"),
    Vless("vless"),
    Xray("xray"),

    /** Fallback for a raw value this build does not recognise. */
    Unknown("unknown");

    /**
     * True only for Vless and Xray; Awg and Unknown give false.
     */
    public val reportsConnections: Boolean
        get() = this == Vless || this == Xray

    public companion object {
        /** Returns the engine with the given raw value, or null if none matches. */
        public operator fun invoke(rawValue: String): TrafficEngine? =
            entries.firstOrNull { it.rawValue == rawValue }
    }

    object Serializer : KSerializer<TrafficEngine> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("com.valsalia.core.models.TrafficEngine", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): TrafficEngine {
            val rawValue = decoder.decodeString()
            // Input such as "wireguard" becomes Unknown instead of throwing, and the string
            // "unknown" also decodes to Unknown.
            return TrafficEngine.entries.firstOrNull { it.rawValue == rawValue } ?: Unknown
        }

        override fun serialize(encoder: Encoder, value: TrafficEngine) {
            // Unknown is written as "unknown", so an unrecognised name does not survive a decode
            // and re-encode.
            encoder.encodeString(value.rawValue)
        }
    }
}
