/*
 * Converts a release record to and from its serialized form through a private shape whose fields
 * are all nullable. Decoding goes through that shape and swaps any absent field for a default, and
 * encoding copies the record into it.
 */
package com.valsalia.core.logic

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = IOSRelease.Serializer::class)
data class IOSRelease(
    val version: String,
    val build: Long,
    val installURL: String,
) {
    /**
     * Reads and writes through a nullable wire shape, so missing fields
     * decode to empty strings and a zero build instead of failing.
     */
    object Serializer : KSerializer<IOSRelease> {
        /**
         * Borrowing the private shape's descriptor keeps the declared schema, including the
         * install_url key, matched to what both directions use.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): IOSRelease {
            val surface = decoder.decodeSerializableValue(Surface.serializer())
            // A payload with only version decodes to build 0 and an empty installURL.
            return IOSRelease(
                surface.version ?: "",
                surface.build ?: 0L,
                surface.installURL ?: "",
            )
        }

        override fun serialize(encoder: Encoder, value: IOSRelease) {
            // The fields copied here are never null, since the record's properties are
            // non-nullable.
            val surface = Surface(value.version, value.build, value.installURL)
            encoder.encodeSerializableValue(Surface.serializer(), surface)
        }

        @Serializable
        private data class Surface(
            val version: String? = null,
            val build: Long? = null,
            @SerialName("install_url")
            val installURL: String? = null,
        )
    }
}
