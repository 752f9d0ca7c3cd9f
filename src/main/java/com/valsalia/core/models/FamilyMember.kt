/*
 * Defines a family member record whose JSON form goes through a private mirror class in which
 * every field is nullable. On decode, only the id is required, and each missing field falls back
 * to a default. On encode, each property is copied into the mirror, which writes the same shape
 * back out.
 */
package com.valsalia.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = FamilyMember.Serializer::class)
data class FamilyMember(
    val id: Long,
    val name: String,
    val email: String,
    val role: String,
    val suspended: Boolean,
    val safe: Boolean,
    val devices: List<FamilyMemberDevice>,
    val trafficBytes: Long = 0,
    val broughtIn: Long = 0,
    val parentLabel: String? = null,
) {
    internal object Serializer : KSerializer<FamilyMember> {
        /**
         * Every field is nullable with a null default, so decoding accepts any subset of keys, and
         * three keys use snake_case wire names.
         */
        @Serializable
        private data class Surface(
            val id: Long? = null,
            val name: String? = null,
            val email: String? = null,
            val role: String? = null,
            val suspended: Boolean? = null,
            val safe: Boolean? = null,
            val devices: List<FamilyMemberDevice>? = null,
            @SerialName("traffic_bytes") val trafficBytes: Long? = null,
            @SerialName("brought_in") val broughtIn: Long? = null,
            @SerialName("parent_label") val parentLabel: String? = null,
        )

        /**
         * The descriptor is taken from Surface, so the declared wire shape, including the
         * snake_case names, is exactly what gets read and written.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): FamilyMember {
            val raw = decoder.decodeSerializableValue(Surface.serializer())
            // A missing id or an explicit null id throws rather than defaulting.
            val id = raw.id ?: throw SerializationException("FamilyMember requires \"id\"")
            // For example, {"id": 7} decodes to a member with empty name, email and role, both
            // flags false, no devices, zero traffic and brought-in, and a null parentLabel.
            return FamilyMember(
                id = id,
                name = raw.name ?: "",
                email = raw.email ?: "",
                role = raw.role ?: "",
                suspended = raw.suspended ?: false,
                safe = raw.safe ?: false,
                devices = raw.devices ?: emptyList(),
                trafficBytes = raw.trafficBytes ?: 0L,
                broughtIn = raw.broughtIn ?: 0L,
                parentLabel = raw.parentLabel,
            )
        }

        override fun serialize(encoder: Encoder, value: FamilyMember) {
            // The arguments are positional, so they must follow Surface's parameter order, or
            // same-typed fields such as name and email would swap silently.
            encoder.encodeSerializableValue(
                Surface.serializer(),
                Surface(
                    value.id, value.name, value.email, value.role,
                    value.suspended, value.safe, value.devices,
                    value.trafficBytes, value.broughtIn, value.parentLabel,
                ),
            )
        }
    }
}
