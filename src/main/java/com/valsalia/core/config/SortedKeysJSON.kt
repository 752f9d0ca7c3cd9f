package com.valsalia.core.config

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** JSON text whose object keys are sorted at every depth, so equal trees give equal bytes. */
object SortedKeysJSON {
    /** [root] as UTF-8 JSON with sorted keys. */
    fun data(root: JsonObject): ByteArray = sorted(root).toString().toByteArray(Charsets.UTF_8)

    private fun sorted(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.toSortedMap().mapValues { sorted(it.value) })
        is JsonArray -> JsonArray(element.map(::sorted))
        else -> element
    }
}
