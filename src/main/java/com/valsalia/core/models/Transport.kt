/*
 * Converts Transport to and from its JSON wire object through a private mirror class whose fields
 * are all nullable. Decoding insists only on "protocol" and fills defaults for the rest; encoding
 * copies each field back into the mirror.
 */
package com.valsalia.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Wire format: `{"protocol","endpoint","l4","priority"}` + optional `"params"`. */
@Serializable(with = Transport.Serializer::class)
data class Transport(
    val protocolName: String,
    val endpoint: String,
    val l4: String,
    val priority: Long,
    val params: JSONValue? = null,
) {
    object Serializer : KSerializer<Transport> {

        @Serializable
        private data class Surface(
            @SerialName("protocol")
            val protocolName: String? = null,
            val endpoint: String? = null,
            val l4: String? = null,
            val priority: Long? = null,
            val params: JSONValue? = null,
        )

        /**
         * Taking the mirror's descriptor keeps the schema's key names, including "protocol",
         * matched to what is actually read and written.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): Transport {
            val s = decoder.decodeSerializableValue(Surface.serializer())
            // A missing protocol throws; a missing endpoint or l4 becomes an empty string and a
            // missing priority becomes 0, so {"protocol":"wg"} decodes to Transport("wg", "", "",
            // 0, null).
            return Transport(
                s.protocolName ?: throw SerializationException("Transport requires \"protocol\""),
                s.endpoint ?: "", s.l4 ?: "",
                s.priority ?: 0, s.params,
            )
        }

        override fun serialize(encoder: Encoder, value: Transport) {
            // Going through the same mirror makes the encoded keys match the ones deserialize
            // reads.
            encoder.encodeSerializableValue(
                Surface.serializer(),
                Surface(value.protocolName, value.endpoint, value.l4, value.priority, value.params),
            )
        }
    }
}
