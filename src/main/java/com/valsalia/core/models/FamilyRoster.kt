/*
 * Models a family roster and converts it to and from a wire form in which every field may be
 * absent. Decoding reads that lenient form and fills the gaps: a missing member list becomes
 * empty, a missing seats used count becomes 0, and a missing seats limit stays null.
 */
package com.valsalia.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = FamilyRoster.Serializer::class)
data class FamilyRoster(
    val members: List<FamilyMember>,
    val seatsUsed: Long,
    val seatsLimit: Long? = null,
) {
    object Serializer : KSerializer<FamilyRoster> {
        /**
         * Reusing Surface's descriptor makes the roster's declared shape, including the seats_used
         * and seats_limit keys, match what is actually encoded and decoded.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): FamilyRoster {
            val s = decoder.decodeSerializableValue(Surface.serializer())
            return FamilyRoster(
                members = s.members ?: emptyList(),
                seatsUsed = s.seatsUsed ?: 0L,
                seatsLimit = s.seatsLimit,
            )
        }

        override fun serialize(encoder: Encoder, value: FamilyRoster) {
            // Encoding copies all three roster values into Surface, so a null seats limit is
            // passed through as null.
            val s = Surface(
                members = value.members,
                seatsUsed = value.seatsUsed,
                seatsLimit = value.seatsLimit,
            )
            encoder.encodeSerializableValue(Surface.serializer(), s)
        }

        // Wire shape where every field is optional; missing values are defaulted on decode.
        @Serializable
        private data class Surface(
            val members: List<FamilyMember>? = null,
            @SerialName("seats_used") val seatsUsed: Long? = null,
            @SerialName("seats_limit") val seatsLimit: Long? = null,
        )
    }
}
