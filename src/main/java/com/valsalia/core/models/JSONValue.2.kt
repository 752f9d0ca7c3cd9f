package com.valsalia.core.models

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double

/** Projection of dynamic JSON to a JSONValue. */
internal fun JsonElement.toJSONValue(): JSONValue = when (this) {
    is JsonNull -> JSONValue.Null
    is JsonPrimitive -> when {
        // Checked first so a quoted "true" or "12" stays a String instead of becoming Bool or
        // Number.
        isString -> JSONValue.String(content)
        // Anything neither string nor boolean is read as a double, which throws on non-numeric
        // content and loses precision past 2^53: 9007199254740993 becomes 9007199254740992.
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
