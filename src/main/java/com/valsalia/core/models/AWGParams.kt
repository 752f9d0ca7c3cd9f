package com.valsalia.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * AmneziaWG parameter set: `Jc/Jmin/Jmax`, `S1..S4`, the `H1..H4` headers,
 * the `I1..I5` fields and the AWG 3.1 header-protection and tuning fields.
 *
 * [h1]..[h4] are `String` rather than `UInt` so that a header given as a
 * `"low-high"` range can be carried as well as a single value. [h1Send]
 * derives the low endpoint.
 */
@Serializable(with = AWGParams.Serializer::class)
data class AWGParams(
    val jc: Long,
    val jmin: Long,
    val jmax: Long,
    val s1: Long,
    val s2: Long,
    val h1: String,
    val h2: String,
    val h3: String,
    val h4: String,
    val s3: Long? = null,
    val s4: Long? = null,
    val i1: String? = null,
    val i2: String? = null,
    val i3: String? = null,
    val i4: String? = null,
    val i5: String? = null,
    val headerProtectionKey: String? = null,
    val contentPaddingAddition: String? = null,
    val rekeyAfterTime: String? = null,
    val rekeyTimeout: String? = null,
    val rejectAfterTime: String? = null,
    val keepaliveTimeout: String? = null,
    val maxHandshakeAttempts: String? = null,
    val randomTrailers: Boolean? = null,
    val disableCookies: Boolean? = null
) {
    /**
     * Convenience for the common case of constructing with concrete `UInt`
     * headers; stores them in their canonical string form.
     */
    constructor(
        jc: Long, jmin: Long, jmax: Long, s1: Long, s2: Long,
        h1: UInt, h2: UInt, h3: UInt, h4: UInt
    ) : this(
        jc = jc, jmin = jmin, jmax = jmax, s1 = s1, s2 = s2,
        h1 = h1.toString(), h2 = h2.toString(), h3 = h3.toString(), h4 = h4.toString()
    )

    /** True when any AWG 3.1 header-protection or behavior field is set. */
    val needsAWG31: Boolean
        get() = listOf(
            headerProtectionKey, contentPaddingAddition, rekeyAfterTime,
            rekeyTimeout, rejectAfterTime, keepaliveTimeout, maxHandshakeAttempts
        ).any { !it.isNullOrEmpty() } ||
            randomTrailers == true || disableCookies == true

    /** AWG generation string: "3.1", "2.0" or "1.5". */
    val generation: String
        get() = when {
            // Order matters: a set 3.1 field reports "3.1" even when S3/S4, I-fields or ranged
            // headers are also present.
            needsAWG31 -> "3.1"
            // Only the null check matters, so s3 = 0 still gives "2.0".
            hasRangedHeaders || s3 != null || s4 != null -> "2.0"
            listOf(i1, i2, i3, i4, i5).any { it != null } -> "2.0"
            else -> "1.5"
        }

    /** True when any H-header is a `"low-high"` range rather than a single value. */
    val hasRangedHeaders: Boolean
        get() = listOf(h1, h2, h3, h4).any { it.contains("-") }

    /**
     * The low endpoint of a `"low-high"` H1 range, else the single value;
     * null when the field holds no parseable `UInt`.
     */
    val h1Send: UInt?
        get() = parseLowHeader(h1)

    /**
     * This replaces the generated data-class toString so headerProtectionKey is passed through
     * redacted(). Every other field is printed as stored.
     */
    override fun toString(): String = buildString {
        append("AWGParams(")
        append("jc=$jc, jmin=$jmin, jmax=$jmax, s1=$s1, s2=$s2, ")
        append("h1=$h1, h2=$h2, h3=$h3, h4=$h4, ")
        append("s3=$s3, s4=$s4, ")
        append("i1=$i1, i2=$i2, i3=$i3, i4=$i4, i5=$i5, ")
        append("headerProtectionKey=${redacted(headerProtectionKey)}, ")
        append("contentPaddingAddition=$contentPaddingAddition, ")
        append("rekeyAfterTime=$rekeyAfterTime, rekeyTimeout=$rekeyTimeout, ")
        append("rejectAfterTime=$rejectAfterTime, keepaliveTimeout=$keepaliveTimeout, ")
        append("maxHandshakeAttempts=$maxHandshakeAttempts, ")
        append("randomTrailers=$randomTrailers, disableCookies=$disableCookies)")
    }

    // JSON-only serializer. Everything but H1..H4 goes through `Surface`, whose
    // descriptor is borrowed. H1..H4 are written as JSON numbers when they parse
    // as a UInt, else as strings, and are read back from either form.
    object Serializer : KSerializer<AWGParams> {

        /**
         * The descriptor is Surface's, so it lists every field except h1..h4.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        /**
         * Every field is nullable with a default so that a missing required field is reported
         * through missing() with its name, not by the library.
         */
        @Serializable
        private data class Surface(
            val jc: Long? = null,
            val jmin: Long? = null,
            val jmax: Long? = null,
            val s1: Long? = null,
            val s2: Long? = null,
            val s3: Long? = null,
            val s4: Long? = null,
            val i1: String? = null,
            val i2: String? = null,
            val i3: String? = null,
            val i4: String? = null,
            val i5: String? = null,
            @SerialName("header_protection_key")
            val headerProtectionKey: String? = null,
            @SerialName("content_padding_addition")
            val contentPaddingAddition: String? = null,
            @SerialName("rekey_after_time")
            val rekeyAfterTime: String? = null,
            @SerialName("rekey_timeout")
            val rekeyTimeout: String? = null,
            @SerialName("reject_after_time")
            val rejectAfterTime: String? = null,
            @SerialName("keepalive_timeout")
            val keepaliveTimeout: String? = null,
            @SerialName("max_handshake_attempts")
            val maxHandshakeAttempts: String? = null,
            @SerialName("random_trailers")
            val randomTrailers: Boolean? = null,
            @SerialName("disable_cookies")
            val disableCookies: Boolean? = null
        )

        /**
         * Returns Nothing so it can stand on the right of ?: for the required fields.
         */
        private fun missing(field: String): Nothing =
            throw SerializationException("AWGParams requires \"$field\"")

        // Reads an H field as a string; accepts a JSON string or a number
        // that parses as a UInt.
        private fun headerValue(obj: JsonObject, key: String): String {
            // An absent key is an error, but an explicit null gets the separate message below.
            val element = obj[key] ?: missing(key)
            // JsonNull is itself a JsonPrimitive, so it is checked first to give a null its own
            // message.
            if (element is JsonNull) {
                throw SerializationException("AWGParams.$key must be a number or string")
            }
            val primitive = element as? JsonPrimitive
                ?: throw SerializationException(
                    "AWGParams.$key must be a number or string"
                )
            // Strings pass unvalidated, so "low-high" ranges and any other text are accepted as
            // given.
            if (primitive.isString) return primitive.content
            // A bare number must fit a UInt: 4294967295 passes, while -1, 1.5 and 4294967296 are
            // rejected.
            if (primitive.content.toUIntOrNull() == null) {
                throw SerializationException("AWGParams.$key is neither a number nor a string")
            }
            return primitive.content
        }

        override fun deserialize(decoder: Decoder): AWGParams {
            // Only the Json format is supported, because H1..H4 are read from the JSON tree.
            val json = decoder as? JsonDecoder
                ?: throw SerializationException("AWGParams can only be decoded from Json")
            // The raw tree is kept so H1..H4 can be read from it directly, since Surface has no H
            // fields.
            val tree = json.decodeJsonElement().jsonObject
            val d = json.json.decodeFromJsonElement(Surface.serializer(), tree)
            return AWGParams(
                jc = d.jc ?: missing("jc"),
                jmin = d.jmin ?: missing("jmin"),
                jmax = d.jmax ?: missing("jmax"),
                s1 = d.s1 ?: missing("s1"),
                s2 = d.s2 ?: missing("s2"),
                h1 = headerValue(tree, "h1"),
                h2 = headerValue(tree, "h2"),
                h3 = headerValue(tree, "h3"),
                h4 = headerValue(tree, "h4"),
                s3 = d.s3,
                s4 = d.s4,
                i1 = d.i1,
                i2 = d.i2,
                i3 = d.i3,
                i4 = d.i4,
                i5 = d.i5,
                headerProtectionKey = d.headerProtectionKey,
                contentPaddingAddition = d.contentPaddingAddition,
                rekeyAfterTime = d.rekeyAfterTime,
                rekeyTimeout = d.rekeyTimeout,
                rejectAfterTime = d.rejectAfterTime,
                keepaliveTimeout = d.keepaliveTimeout,
                maxHandshakeAttempts = d.maxHandshakeAttempts,
                randomTrailers = d.randomTrailers,
                disableCookies = d.disableCookies
            )
        }

        // `Surface` has no H fields; they are added to its JSON tree afterwards.
        override fun serialize(encoder: Encoder, value: AWGParams) {
            val json = encoder as? JsonEncoder
                ?: throw SerializationException("AWGParams can only be encoded to Json")
            val surface = Surface(
                jc = value.jc,
                jmin = value.jmin,
                jmax = value.jmax,
                s1 = value.s1,
                s2 = value.s2,
                s3 = value.s3,
                s4 = value.s4,
                i1 = value.i1,
                i2 = value.i2,
                i3 = value.i3,
                i4 = value.i4,
                i5 = value.i5,
                headerProtectionKey = value.headerProtectionKey,
                contentPaddingAddition = value.contentPaddingAddition,
                rekeyAfterTime = value.rekeyAfterTime,
                rekeyTimeout = value.rekeyTimeout,
                rejectAfterTime = value.rejectAfterTime,
                keepaliveTimeout = value.keepaliveTimeout,
                maxHandshakeAttempts = value.maxHandshakeAttempts,
                randomTrailers = value.randomTrailers,
                disableCookies = value.disableCookies
            )
            // Surface is encoded with the encoder's own Json instance, so that instance's settings
            // decide how its null fields are written.
            val tree = json.json.encodeToJsonElement(Surface.serializer(), surface).jsonObject
            // The H keys are merged last, so they override any same-named key from the Surface
            // tree.
            json.encodeJsonElement(
                // Inverse of deserialize: see [encodeHeaderValue].
                JsonObject(
                    tree + mapOf(
                        "h1" to encodeHeaderValue(value.h1),
                        "h2" to encodeHeaderValue(value.h2),
                        "h3" to encodeHeaderValue(value.h3),
                        "h4" to encodeHeaderValue(value.h4)
                    )
                )
            )
        }

        /**
         * Round trip: "123" is written as the number 123 and read back as "123", and "100-200"
         * stays a string. "0123" is written as 123 and so reads back as "123".
         */
        private fun encodeHeaderValue(value: String): JsonPrimitive {
            val number = value.toUIntOrNull()
            return if (number != null) JsonPrimitive(number) else JsonPrimitive(value)
        }
    }

    /**
     * parseLowHeader examples: "100-200" gives 100, "7" gives 7, "100-" gives 100. A leading dash
     * skips the empty piece, so "-5" gives 5. "abc" and "" give null.
     */
    companion object {
        /** Returns the low endpoint of an `H` field that might be a `"low-high"` range. */
        private fun parseLowHeader(value: String): UInt? =
            value.split('-', limit = 2).firstOrNull { it.isNotEmpty() }?.toUIntOrNull()
    }
}
