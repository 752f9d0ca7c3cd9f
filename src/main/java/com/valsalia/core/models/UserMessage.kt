/*
 * Serializes UserMessage by way of a private all-nullable mirror class: decoding reads the mirror
 * first and then checks each required field, while encoding copies every field into the mirror and
 * writes it. Both directions therefore share one wire shape, including the snake_case created_at
 * key.
 */
package com.valsalia.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A message delivered to the user's account.
 *
 * Decoded through a lenient all-nullable surface so that a missing required
 * field gives a readable [SerializationException] and a missing `body` reads
 * as an empty string.
 */
@Serializable(with = UserMessage.Serializer::class)
data class UserMessage(
    val id: Long,
    val kind: String,
    val title: String,
    val body: String,
    val createdAt: String,
    val read: Boolean,
) {
    object Serializer : KSerializer<UserMessage> {
        /**
         * Null defaults let decoding succeed when keys are absent, leaving the required-field
         * checks to deserialize.
         */
        @Serializable
        private data class Surface(
            val id: Long? = null,
            val kind: String? = null,
            val title: String? = null,
            val body: String? = null,
            @SerialName("created_at") val createdAt: String? = null,
            val read: Boolean? = null,
        )

        /**
         * Borrowing Surface's descriptor keeps the declared schema identical to what is actually
         * read and written.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): UserMessage {
            val wire = decoder.decodeSerializableValue(Surface.serializer())
            // Checks run in argument order, so only the first missing field is reported: input
            // lacking both title and read fails on title.
            return UserMessage(
                id = wire.id ?: throw SerializationException("UserMessage requires \"id\""),
                kind = wire.kind ?: throw SerializationException("UserMessage requires \"kind\""),
                title = wire.title ?: throw SerializationException("UserMessage requires \"title\""),
                body = wire.body ?: "",
                createdAt = wire.createdAt ?: throw SerializationException("UserMessage requires \"created_at\""),
                read = wire.read ?: throw SerializationException("UserMessage requires \"read\""),
            )
        }

        override fun serialize(encoder: Encoder, value: UserMessage) {
            val wire = Surface(
                id = value.id,
                kind = value.kind,
                title = value.title,
                body = value.body,
                createdAt = value.createdAt,
                read = value.read,
            )
            // A message decoded without a body is written back out with body as an empty string.
            encoder.encodeSerializableValue(Surface.serializer(), wire)
        }
    }
}
