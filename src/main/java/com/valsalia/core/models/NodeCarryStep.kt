package com.valsalia.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = NodeCarryStep.Serializer::class)
enum class NodeCarryStep(val rawValue: String) {
    /**
     * The raw strings, not the constant names, are what gets encoded. Renaming a constant is
     * harmless, but changing a raw string breaks decoding of data written earlier.
     */
    FrontCarry("frontCarry"),
    VlessAPI("vlessAPI"),
    RealityAuth("realityAuth"),
    VlessCarry("vlessCarry"),
    AwgHandshake("awgHandshake"),
    AwgTCP("awgTCP"),
    Camouflage("camouflage"),
    Pmtu("pmtu"),
    AwgTCPClamped("awgTCPClamped"),
    XhttpAuth("xhttpAuth"),
    XhttpCarry("xhttpCarry"),
    WsAuth("wsAuth"),
    WsCarry("wsCarry"),
    ApigwAuth("apigwAuth"),
    ApigwCarry("apigwCarry"),;

    /**
     * Encodes a step as its raw string on the wire.
     */
    object Serializer : KSerializer<NodeCarryStep> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("com.valsalia.core.models.NodeCarryStep", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: NodeCarryStep) {
            encoder.encodeString(value.rawValue)
        }

        override fun deserialize(decoder: Decoder): NodeCarryStep {
            val raw = decoder.decodeString()
            // An unknown raw string fails the whole decode instead of falling back to a default
            // step.
            return entries.firstOrNull { it.rawValue == raw }
                ?: throw SerializationException("no carry step \"$raw\" in this build")
        }
    }

    companion object {
        /**
         * Unlike decoding, an unknown string gives null here.
         */
        operator fun invoke(rawValue: String): NodeCarryStep? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
