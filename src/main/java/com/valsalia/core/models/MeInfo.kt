package com.valsalia.core.models

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The user's own account info.
 *
 * Decoded by hand through a nullable [Serializer.Surface]:
 *  - Required (missing or `null` throws `SerializationException`): `device_id`, `name`, `email`.
 *  - Defaults when the key is missing or `null`: `emailVerified` → true, `accessState` → Active,
 *    `identitySynthetic` → false, `blockAds` → false.
 *  - Nullable: `accessExpiresAt`, `role`, `pendingEmail`, `unreadMessages`, `plan`, `userID`.
 *
 * `accessExpiresAt` is read with the ISO-8601 [Iso8601Instant] serializer. `accessState` travels on
 * the wire as its raw string; a raw value that doesn't map to an [AccessState] decodes as Active.
 */
@Serializable(with = MeInfo.Serializer::class)
data class MeInfo(
    val deviceID: Long,
    val name: String,
    val email: String,
    val emailVerified: Boolean = true,
    val accessExpiresAt: Instant? = null,
    val accessState: AccessState = AccessState.Active,
    val role: String? = null,
    val pendingEmail: String? = null,
    val identitySynthetic: Boolean = false,
    val unreadMessages: Long? = null,
    val blockAds: Boolean = false,
    val plan: String? = null,
    val userID: Long? = null,
) {
    /**
     * Derived view of the flat access fields. Not a wire field; the serializer never encodes it.
     */
    val access: AccessStatus get() = AccessStatus(accessState, accessExpiresAt)

    object Serializer : KSerializer<MeInfo> {
        // The descriptor is borrowed from Surface, so formats see the same snake_case keys and
        // all-nullable shape that serialize and deserialize actually use.
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): MeInfo {
            // Every Surface field defaults to null, so a missing key and an explicit null decode
            // alike; required fields are checked only after this step.
            val surface = decoder.decodeSerializableValue(Surface.serializer())
            // The Boolean fields are never left null here: emailVerified falls back to true, the
            // others to false.
            return MeInfo(
                deviceID = surface.deviceID ?: missing("device_id"),
                name = surface.name ?: missing("name"),
                email = surface.email ?: missing("email"),
                emailVerified = surface.emailVerified ?: true,
                accessExpiresAt = surface.accessExpiresAt,
                accessState = surface.accessState?.let { AccessState.fromRawValue(it) } ?: AccessState.Active,
                role = surface.role,
                pendingEmail = surface.pendingEmail,
                identitySynthetic = surface.identitySynthetic ?: false,
                unreadMessages = surface.unreadMessages,
                blockAds = surface.blockAds ?: false,
                plan = surface.plan,
                userID = surface.userID,
            )
        }

        override fun serialize(encoder: Encoder, value: MeInfo) {
            // accessState is written as its raw string. The derived access property is never
            // written. With Json's default encodeDefaults = false, null fields equal their Surface
            // default and are omitted.
            encoder.encodeSerializableValue(Surface.serializer(), Surface(
                deviceID = value.deviceID,
                userID = value.userID,
                name = value.name,
                email = value.email,
                emailVerified = value.emailVerified,
                accessExpiresAt = value.accessExpiresAt,
                accessState = value.accessState.rawValue,
                role = value.role,
                pendingEmail = value.pendingEmail,
                identitySynthetic = value.identitySynthetic,
                unreadMessages = value.unreadMessages,
                blockAds = value.blockAds,
                plan = value.plan,
            ))
        }

        // Returns Nothing so it can sit on the right of ?: for a non-null field.
        private fun missing(field: String): Nothing =
            throw SerializationException("MeInfo requires \"$field\"")

        // A private all-nullable mirror of MeInfo. A new MeInfo field needs a matching entry here
        // and in both mappings above, or it is silently dropped.
        @Serializable
        private data class Surface(
            @SerialName("device_id") val deviceID: Long? = null,
            @SerialName("user_id") val userID: Long? = null,
            val name: String? = null,
            val email: String? = null,
            @SerialName("email_verified") val emailVerified: Boolean? = null,
            @SerialName("access_expires_at") @Serializable(with = Iso8601Instant::class) val accessExpiresAt: Instant? = null,
            @SerialName("access_state") val accessState: String? = null,
            val role: String? = null,
            @SerialName("pending_email") val pendingEmail: String? = null,
            @SerialName("identity_synthetic") val identitySynthetic: Boolean? = null,
            @SerialName("unread_messages") val unreadMessages: Long? = null,
            @SerialName("block_ads") val blockAds: Boolean? = null,
            val plan: String? = null,
        )
    }
}
