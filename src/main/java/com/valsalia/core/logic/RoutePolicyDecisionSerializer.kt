/*
 * Converts RoutePolicyDecision values to and from a wire object whose one set field names the case
 * and carries its payload. serialize builds a Surface with one field set and hands it to Surface's
 * generated serializer. deserialize decodes a Surface and rebuilds the case from whichever field
 * is present. Both directions and the descriptor use the same Surface shape.
 */
package com.valsalia.core.logic

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object RoutePolicyDecisionSerializer : KSerializer<RoutePolicyDecision> {
    /**
     * Marks the cases that carry no data; it encodes as an empty object.
     */
    @Serializable
    private class Empty

    @Serializable
    private data class Prefix(
        val prefix: String,
    )

    @Serializable
    private data class Address(
        val address: String,
    )

    // Wire form of a decision: exactly one of these fields is set.
    @Serializable
    private data class Surface(
        val vpn: Empty? = null,
        val russianDirect: Prefix? = null,
        val russianViaVPN: Prefix? = null,
        val directNotRussian: Empty? = null,
        val lanBypass: Prefix? = null,
        val controlPlane: Address? = null,
        val endpointExclusion: Empty? = null,
        val ipv6Unavailable: Empty? = null,
        val unknown: Empty? = null,
    )

    /**
     * The descriptor must describe what serialize actually writes, so it is taken from Surface
     * rather than built by hand.
     */
    override val descriptor: SerialDescriptor = Surface.serializer().descriptor

    override fun serialize(
        encoder: Encoder,
        value: RoutePolicyDecision,
    ) {
        // Each branch sets exactly one field, which is what deserialize requires to accept the
        // value back.
        val surface =
            when (value) {
                RoutePolicyDecision.Vpn -> Surface(vpn = Empty())
                is RoutePolicyDecision.RussianDirect -> Surface(russianDirect = Prefix(value.prefix))
                is RoutePolicyDecision.RussianViaVPN -> Surface(russianViaVPN = Prefix(value.prefix))
                RoutePolicyDecision.DirectNotRussian -> Surface(directNotRussian = Empty())
                is RoutePolicyDecision.LanBypass -> Surface(lanBypass = Prefix(value.prefix))
                is RoutePolicyDecision.ControlPlane -> Surface(controlPlane = Address(value.address))
                RoutePolicyDecision.EndpointExclusion -> Surface(endpointExclusion = Empty())
                RoutePolicyDecision.Ipv6Unavailable -> Surface(ipv6Unavailable = Empty())
                RoutePolicyDecision.Unknown -> Surface(unknown = Empty())
            }
        encoder.encodeSerializableValue(Surface.serializer(), surface)
    }

    override fun deserialize(decoder: Decoder): RoutePolicyDecision {
        // Fields absent from the input decode to their null defaults.
        val surface = decoder.decodeSerializableValue(Surface.serializer())
        // Every set field is collected rather than stopping at the first, so that conflicting
        // input can be detected.
        val decisions =
            listOfNotNull(
                surface.vpn?.let { RoutePolicyDecision.Vpn },
                surface.russianDirect?.let { RoutePolicyDecision.RussianDirect(it.prefix) },
                surface.russianViaVPN?.let { RoutePolicyDecision.RussianViaVPN(it.prefix) },
                surface.directNotRussian?.let { RoutePolicyDecision.DirectNotRussian },
                surface.lanBypass?.let { RoutePolicyDecision.LanBypass(it.prefix) },
                surface.controlPlane?.let { RoutePolicyDecision.ControlPlane(it.address) },
                surface.endpointExclusion?.let { RoutePolicyDecision.EndpointExclusion },
                surface.ipv6Unavailable?.let { RoutePolicyDecision.Ipv6Unavailable },
                surface.unknown?.let { RoutePolicyDecision.Unknown },
            )
        // Fails when zero or several fields are set. For example, an input with both vpn and
        // unknown gives a size of 2 and the message "names 2 cases, not one".
        return decisions.singleOrNull()
            ?: throw SerializationException("RoutePolicyDecision names ${decisions.size} cases, not one")
    }
}
