/*
 * Wraps arbitrary JSON in a closed JSONValue tree so free-form fields keep a typed shape. The
 * Serializer works only with kotlinx Json: decoding reads a JsonElement and converts it with
 * toJSONValue, and encoding converts back with toJsonElement before writing. Both conversions
 * recurse through arrays and objects, and every JSON number becomes a Double.
 */
package com.valsalia.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double

/**
 * Heterogeneous JSON value for free-form fields. It can only be decoded from
 * and encoded to Json.
 */
@Serializable(with = JSONValue.Serializer::class)
sealed class JSONValue {

    data class String(val value: kotlin.String) : JSONValue()
    /**
     * Every number is held as a Double, so an input of 1 is written back as 1.0 and integers
     * beyond 2^53 lose precision.
     */
    data class Number(val value: Double) : JSONValue()
    data class Bool(val value: Boolean) : JSONValue()
    data class Array(val value: List<JSONValue>) : JSONValue()
    data class Object(val value: Map<kotlin.String, JSONValue>) : JSONValue()
    /**
     * Single shared instance; JSON null maps to it and back to JsonNull.
     */
    object Null : JSONValue()

    /** Indexed access, defined on [Object] only. */
    operator fun get(key: kotlin.String): JSONValue? = (this as? Object)?.value?.get(key)

    /**
     * Null for every case except String; numbers and booleans are not turned into text.
     */
    val stringValue: kotlin.String?
        get() = (this as? String)?.value

    object Serializer : KSerializer<JSONValue> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("com.valsalia.core.models.JSONValue", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): JSONValue {
            // Any non-Json format is rejected here, since the tree is built from a JsonElement.
            val jsonDecoder = decoder as? JsonDecoder
                ?: throw SerializationException("JSONValue can only be decoded from Json")
            return jsonDecoder.decodeJsonElement().toJSONValue()
        }

        override fun serialize(encoder: Encoder, value: JSONValue) {
            val jsonEncoder = encoder as? JsonEncoder
                ?: throw SerializationException("JSONValue can only be encoded to Json")
            jsonEncoder.encodeJsonElement(value.toJsonElement())
        }
    }
}

/** Projection of dynamic JSON to a JSONValue. */
internal fun JsonElement.toJSONValue(): JSONValue = when (this) {
    is JsonNull -> JSONValue.Null
    is JsonPrimitive -> when {
        // JsonNull, itself a JsonPrimitive, is matched earlier; the string check comes next so a
        // quoted "true" or "12" stays a String.
        isString -> JSONValue.String(content)
        // Unquoted true or false become Bool; every other unquoted primitive, such as 3 or -2.5,
        // falls to the Number branch.
        booleanOrNull != null -> JSONValue.Bool(booleanOrNull!!)
        else -> JSONValue.Number(double)
    }
    is JsonArray -> JSONValue.Array(map { it.toJSONValue() })
    is JsonObject -> JSONValue.Object(mapValues { it.value.toJSONValue() })
}

/** Project a JSONValue back to a JsonElement. */
internal fun JSONValue.toJsonElement(): JsonElement = when (this) {
    is JSONValue.Null -> JsonNull
    is JSONValue.Bool -> JsonPrimitive(value)
    is JSONValue.Number -> JsonPrimitive(value)
    is JSONValue.String -> JsonPrimitive(value)
    is JSONValue.Array -> JsonArray(value.map { it.toJsonElement() })
    is JSONValue.Object -> JsonObject(value.mapValues { it.value.toJsonElement() })
}
