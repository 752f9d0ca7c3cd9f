/*
 * Turns a tunnel session's notes into a JSON object string and back, giving null when a payload
 * can't be read. `of` normalizes its input by blanking each table row's endpoint and sorting the
 * walked ids. `encode` writes a key only for optional fields that are non-null. `decode` needs
 * numeric session and request values, fills in defaults for absent optional fields and turns any
 * thrown exception into null.
 */
package com.valsalia.android.tunnel

import com.valsalia.core.coreJson
import com.valsalia.core.logic.FleetTable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.putJsonArray

/**
 * Summary of a fleet tunnel session, with its attempt table, that can be
 * encoded to and decoded from a JSON string.
 */
data class FleetAiSessionNotes(
    val session: Long,
    val request: Long,
    val country: String? = null,
    val asn: Long? = null,
    val table: FleetTable? = null,
    val walked: List<Long> = emptyList(),
    val serverID: Long? = null,
    val ended: Boolean = false,
    val outcome: String? = null,
) {
    companion object {
        /**
         * Build the notes. Row text is stripped from the table, and the
         * walked ids are sorted.
         */
        fun of(
            session: Long,
            request: Long,
            country: String?,
            asn: Long?,
            table: FleetTable?,
            walked: Collection<Long>,
            serverID: Long?,
            ended: Boolean,
            outcome: String?,
        ): FleetAiSessionNotes = FleetAiSessionNotes(
            session = session,
            request = request,
            country = country,
            asn = asn,
            table = table?.copy(
                rows = table.rows.map { it.copy(row = it.row.copy(endpoint = "")) },
            ),
            walked = walked.sorted(),
            serverID = serverID,
            ended = ended,
            outcome = outcome,
        )

        /**
         * Key names, including the snake-case "server_id", must stay in step with the keys that
         * decode reads.
         */
        fun encode(notes: FleetAiSessionNotes): String = buildJsonObject {
            put("session", JsonPrimitive(notes.session))
            put("request", JsonPrimitive(notes.request))
            notes.country?.let { put("country", JsonPrimitive(it)) }
            notes.asn?.let { put("asn", JsonPrimitive(it)) }
            // The table goes through the same coreJson serializer that decode uses at its matching
            // step, so the two sides agree on its shape.
            notes.table?.let { put("table", coreJson.encodeToJsonElement(FleetTable.serializer(), it)) }
            // Unlike the other collections, walked is always written, as [] when empty.
            putJsonArray("walked") { notes.walked.forEach { add(JsonPrimitive(it)) } }
            notes.serverID?.let { put("server_id", JsonPrimitive(it)) }
            put("ended", JsonPrimitive(notes.ended))
            notes.outcome?.let { put("outcome", JsonPrimitive(it)) }
        }.toString()

        /** Null ⟺ the payload is not a fleet-notes object. */
        fun decode(text: String): FleetAiSessionNotes? = try {
            // A top-level array or primitive throws here, so decode returns null.
            val obj = coreJson.parseToJsonElement(text).jsonObject
            FleetAiSessionNotes(
                session = obj.number("session") ?: error("no session"),
                request = obj.number("request") ?: error("no request"),
                country = obj["country"]?.jsonPrimitive?.also { check(it.isString) }?.content,
                asn = obj.number("asn"),
                table = obj["table"]?.let {
                    coreJson.decodeFromJsonElement(FleetTable.serializer(), it)
                },
                walked = (obj["walked"] as? JsonArray)?.map {
                    // A quoted element such as "3" fails the check, and a fraction such as 1.5
                    // gives no long; either way the whole decode returns null.
                    it.jsonPrimitive.also { p -> check(!p.isString) }.longOrNull ?: error("walked")
                }
                    ?: emptyList(),
                serverID = obj.number("server_id"),
                ended = (obj["ended"] as? JsonPrimitive)?.booleanOrNull ?: false,
                outcome = (obj["outcome"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull,
            )
        } catch (_: Exception) {
            // Catches every Exception, including serialization errors from the table, so callers
            // see only null.
            null
        }

        /**
         * A quoted "5" yields null here, which is fatal for session and request but just leaves
         * asn or server_id null.
         */
        private fun JsonObject.number(key: String): Long? =
            (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
    }
}
