package com.valsalia.core.models

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.text.Regex

/**
 * Serializes [Instant] as an internet date-time string —
 * `"yyyy-MM-dd'T'HH:mm:ss"` followed by `Z` or a `±HH:mm` offset — and reads
 * that back into an [Instant].
 *
 * Input must have no fractional seconds; any offset is accepted. Output is
 * always whole seconds in UTC with `Z`.
 */
object Iso8601Instant : KSerializer<Instant> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.valsalia.core.models.Iso8601Instant", PrimitiveKind.STRING)

    // The accepted wire shape: no fraction, `Z` or a numeric offset.
    private val internetDateTime = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(Z|[+-]\d{2}:\d{2})""")

    override fun deserialize(decoder: Decoder): Instant {
        val text = decoder.decodeString()
        // The check runs before parsing because OffsetDateTime.parse alone would also accept
        // fractional seconds, times without seconds and offsets that carry seconds.
        if (!internetDateTime.matches(text)) {
            throw SerializationException("not an ISO-8601 .withInternetDateTime string: \"$text\"")
        }
        // The offset is folded into UTC here, so a value ending in +02:00 becomes the instant two
        // hours before the same clock time in UTC.
        return try {
            // Well-shaped but out-of-range values still fail here.
            OffsetDateTime.parse(text).toInstant()
        } catch (error: DateTimeParseException) {
            // Rethrown so that callers only ever see SerializationException, with the parse error
            // kept as the cause.
            throw SerializationException("not an ISO-8601 .withInternetDateTime string: \"$text\"", error)
        }
    }

    override fun serialize(encoder: Encoder, value: Instant) {
        // Whole seconds, UTC + "Z", no fraction; sub-second precision is dropped.
        encoder.encodeString(
            DateTimeFormatter.ISO_INSTANT.format(value.truncatedTo(ChronoUnit.SECONDS)),
        )
    }
}
