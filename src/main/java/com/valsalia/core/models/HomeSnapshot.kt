/*
 * Decodes the home snapshot wire object by going through the private Surface class, whose keys are
 * nullable, and then replacing any missing value with a default, so callers always receive a fully
 * populated HomeSnapshot. The companion's carriage(of) decodes raw JSON with decode and consults
 * the typed carriage only when ok is true.
 */
package com.valsalia.core.models

import com.valsalia.core.coreJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The wire surface `{"ok":bool,"carried_by":string}`; both keys are optional and default to
 * `false` and `""`.
 */
@Serializable(with = HomeSnapshot.Serializer::class)
data class HomeSnapshot(val ok: Boolean, val carriedBy: String = "") {
    /** The typed carriage for [carriedBy]. */
    val carriage: HomeCarriage? get() = HomeCarriage(carriedBy)

    companion object {
        fun decode(json: String): HomeSnapshot =
            unquoted("HomeSnapshot") { coreJson.decodeFromString(Serializer, json) }

        /** The carriage from raw snapshot JSON; null when not ok. */
        fun carriage(of: String): HomeCarriage? {
            val snapshot = decode(of)
            // A snapshot that is not ok yields null even when carried_by is present, so
            // {"carried_by":"x"} returns null.
            return if (snapshot.ok) snapshot.carriage else null
        }
    }

    object Serializer : KSerializer<HomeSnapshot> {
        @Serializable private data class Surface(
            val ok: Boolean? = null,
            @SerialName("carried_by") val carriedBy: String? = null,
        )

        /**
         * The descriptor is borrowed from Surface, so key names and the wire shape are defined
         * there.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor
        override fun serialize(encoder: Encoder, value: HomeSnapshot) =
            encoder.encodeSerializableValue(Surface.serializer(), Surface(value.ok, value.carriedBy))
        override fun deserialize(decoder: Decoder): HomeSnapshot {
            val s = unquoted("HomeSnapshot") { decoder.decodeSerializableValue(Surface.serializer()) }
            // Absent or null keys fall back here, so {} decodes to HomeSnapshot(false, "").
            return HomeSnapshot(s.ok ?: false, s.carriedBy ?: "")
        }
    }
}
