/*
 * Decodes an Android release row whose snake_case keys may each be missing by reading it into a
 * private all-nullable Surface class, then filling gaps with empty strings or 0 to build the
 * non-null AndroidRelease; encoding copies the fields back into Surface under the same keys.
 */
package com.valsalia.core.logic

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The *Android* self-update release row.
 *
 * `build` is the integer build number compared against the running build. `storeURL`/`betaURL` are
 * APK URLs; a missing field decodes to an empty string (or 0 for `build`), which the update check
 * treats as absent.
 */
@Serializable(with = AndroidRelease.Serializer::class)
data class AndroidRelease(
    val version: String,
    val build: Long,
    val storeURL: String,
    val storeSHA256: String,
    val betaURL: String,
    val betaSHA256: String
) {
    internal object Serializer : KSerializer<AndroidRelease> {
        @kotlinx.serialization.Serializable
        private data class Surface(
            val version: String? = null,
            val build: Long? = null,
            @SerialName("store_url") val storeURL: String? = null,
            @SerialName("store_sha256") val storeSHA256: String? = null,
            @SerialName("beta_url") val betaURL: String? = null,
            @SerialName("beta_sha256") val betaSHA256: String? = null
        )

        /**
         * Reusing Surface's descriptor keeps the declared schema identical to the shape read and
         * written below.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): AndroidRelease {
            val s = decoder.decodeSerializableValue(Surface.serializer())
            // Example: {"version":"1.2","build":42} gives build 42 with empty URLs and hashes,
            // while a row with no build gives 0.
            return AndroidRelease(
                version = s.version.orEmpty(),
                build = s.build ?: 0L,
                storeURL = s.storeURL.orEmpty(),
                storeSHA256 = s.storeSHA256.orEmpty(),
                betaURL = s.betaURL.orEmpty(),
                betaSHA256 = s.betaSHA256.orEmpty()
            )
        }

        override fun serialize(encoder: Encoder, value: AndroidRelease) {
            // Fields are never null here, so empty strings and 0 differ from Surface's null
            // defaults and are written out rather than omitted.
            encoder.encodeSerializableValue(
                Surface.serializer(),
                Surface(
                    version = value.version,
                    build = value.build,
                    storeURL = value.storeURL,
                    storeSHA256 = value.storeSHA256,
                    betaURL = value.betaURL,
                    betaSHA256 = value.betaSHA256
                )
            )
        }
    }
}
