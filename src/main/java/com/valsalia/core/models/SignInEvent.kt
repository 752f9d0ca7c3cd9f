/*
 * Models a sign-in record and maps it to and from a wire shape through a custom serializer.
 * Decoding reads a private, all-optional Surface, rejects a record missing at, kind, ip or client,
 * and builds the string id with signInEventKey from the wire id and those fields. Encoding copies
 * every field back into Surface.
 */
package com.valsalia.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = SignInEvent.Serializer::class)
data class SignInEvent(
    val id: String,
    val at: String,
    val kind: String,
    val ip: String,
    val client: String,
    val deviceID: Long? = null,
    val deviceName: String? = null,
) {
    /**
     * Takes a numeric or absent id and builds the string id through signInEventKey with at, ip and
     * kind, the same path deserialize uses.
     */
    constructor(
        id: Long? = null,
        at: String,
        kind: String,
        ip: String,
        client: String,
        deviceID: Long? = null,
        deviceName: String? = null,
    ) : this(signInEventKey(id, at, ip, kind), at, kind, ip, client, deviceID, deviceName)

    /**
     * The match is exact and case-sensitive, so "App" is false.
     */
    val isFromApp get() = kind == "app"

    // Wire format: every field optional, required ones are checked on decode.
    object Serializer : KSerializer<SignInEvent> {
        /**
         * Reusing Surface's descriptor keeps the declared schema, including the device_id and
         * device_name names, the same as what is read and written.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): SignInEvent {
            val raw = decoder.decodeSerializableValue(Surface.serializer())
            // A missing field throws with its name, e.g. SignInEvent requires "ip".
            fun required(field: String?, name: String) =
                field ?: throw SerializationException("SignInEvent requires \"$name\"")
            val at = required(raw.at, "at")
            val kind = required(raw.kind, "kind")
            val ip = required(raw.ip, "ip")
            val client = required(raw.client, "client")
            return SignInEvent(
                id = signInEventKey(raw.id, at, ip, kind),
                at = at,
                kind = kind,
                ip = ip,
                client = client,
                deviceID = raw.deviceID,
                deviceName = raw.deviceName,
            )
        }

        override fun serialize(encoder: Encoder, value: SignInEvent) {
            encoder.encodeSerializableValue(
                Surface.serializer(),
                Surface(
                    id = value.id.toLongOrNull(),
                    at = value.at, kind = value.kind, ip = value.ip,
                    client = value.client, deviceID = value.deviceID, deviceName = value.deviceName,
                ),
            )
        }

        @Serializable
        private data class Surface(
            val id: Long? = null,
            val at: String? = null,
            val kind: String? = null,
            val ip: String? = null,
            val client: String? = null,
            @SerialName("device_id") val deviceID: Long? = null,
            @SerialName("device_name") val deviceName: String? = null,
        )
    }
}
