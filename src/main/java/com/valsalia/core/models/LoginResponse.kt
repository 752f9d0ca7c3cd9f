/*
 * Maps the login reply between JSON, with snake_case keys for the device fields, and a Kotlin
 * value whose required fields are non-null. The Serializer decodes into the all-optional Surface
 * shape and then checks presence itself. It encodes by copying the value back into Surface, so
 * both directions share one field layout.
 */
package com.valsalia.core.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = LoginResponse.Serializer::class)
data class LoginResponse(
    val deviceID: Long,
    val deviceToken: String,
    val name: String,
    val role: String? = null,
    val plan: String? = null,
) {
    /**
     * The token goes through redacted instead of being interpolated directly, while the other
     * fields print as they are.
     */
    override fun toString(): String =
        "LoginResponse(deviceID=$deviceID, deviceToken=${redacted(deviceToken)}, name=$name, role=$role, plan=$plan)"

    object Serializer : KSerializer<LoginResponse> {
        /** Wire shape with every field optional; required ones are checked in [deserialize]. */
        @Serializable private data class Surface(
            @SerialName("device_id") val deviceID: Long? = null,
            @SerialName("device_token") val deviceToken: String? = null,
            val name: String? = null,
            val role: String? = null,
            val plan: String? = null,
        )

        /**
         * Reuses Surface's descriptor so the declared shape matches what deserialize and serialize
         * actually read and write.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        /**
         * Returns Nothing so it can sit on the right of an elvis operator.
         */
        private fun missing(field: String): Nothing =
            throw SerializationException("LoginResponse requires \"$field\"")

        override fun deserialize(decoder: Decoder): LoginResponse {
            val s = decoder.decodeSerializableValue(Surface.serializer())
            // For example {"device_id":7,"device_token":"t"} yields name "" and a null role and
            // plan, while omitting device_token throws an error naming that key.
            return LoginResponse(
                deviceID = s.deviceID ?: missing("device_id"),
                deviceToken = s.deviceToken ?: missing("device_token"),
                name = s.name ?: "",
                role = s.role,
                plan = s.plan,
            )
        }

        override fun serialize(encoder: Encoder, value: LoginResponse) {
            encoder.encodeSerializableValue(
                Surface.serializer(),
                Surface(
                    deviceID = value.deviceID,
                    deviceToken = value.deviceToken,
                    name = value.name,
                    role = value.role,
                    plan = value.plan,
                ),
            )
        }
    }
}
