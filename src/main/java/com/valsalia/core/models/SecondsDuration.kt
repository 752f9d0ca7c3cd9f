/*
 * Lets a kotlin.time.Duration be stored as a plain floating-point count of seconds, so fields that
 * use this serializer appear as bare numbers on the wire.
 */
package com.valsalia.core.models

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes a [Duration] as a Double number of seconds. */
object SecondsDuration : KSerializer<Duration> {
    /**
     * Declared as a DOUBLE primitive so formats write the value as a number rather than an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.valsalia.core.models.SecondsDuration", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: Duration) {
        encoder.encodeDouble(value.toDouble(DurationUnit.SECONDS))
    }

    /**
     * Fractions survive the round trip: 1.5 decodes to one and a half seconds.
     */
    override fun deserialize(decoder: Decoder): Duration =
        decoder.decodeDouble().toDuration(DurationUnit.SECONDS)
}
