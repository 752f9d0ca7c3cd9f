/*
 * Turns a tunnel state record into one flat JSON object and back again. encode writes the version,
 * pid and the state's since time, then the keys for that state. Many optional keys are left out
 * when they hold false, zero, empty or null, and decode reads a missing key back as that same
 * neutral value. decode returns null on a version mismatch, an unknown state word, a missing
 * required target or unparsable text. The private readers string, long, double and flag each
 * accept only the matching kind of JSON primitive, so a value stored as the wrong kind reads as
 * absent.
 */
package com.valsalia.android.tunnel

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.FleetSessionReport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Writes a [TunnelStateRecord] as a JSON blob and reads it back. Decoding is handwritten and
 *  tolerant per key: absent or wrongly typed optional keys fall back to their neutral value,
 *  while a wrong version, unknown state or malformed blob decodes to null. */
object TunnelStateCodec {

    /**
     * decode accepts only this exact number, so changing it makes every blob stored earlier decode
     * to null.
     */
    const val VERSION: Int = 1

    fun encode(record: TunnelStateRecord): String {
        val json = buildJsonObject {
            put("v", VERSION)
            put("pid", record.pid)
            // Every state's since time is stored at the top level rather than inside a per-state
            // object, and decode reads a missing value as 0.
            put("since", record.state.since)
            if (record.onDemandWait) put("on_demand_wait", true)
            // These two keys are written only when non-neutral, and decode reads them back as
            // false and 0.
            if (record.press != 0L) put("press", record.press)
            when (val state = record.state) {
                is TunnelState.Disconnected -> {
                    put("state", "disconnected")
                    state.reason?.let { put("reason", it) }
                }

                is TunnelState.Connecting -> {
                    put("state", "connecting")
                    putTarget(state.target)
                    put("place", state.place)
                    put("name", state.name)
                    if (state.alwaysOn) put("always_on", true)
                    state.outcome?.let { put("outcome", it) }
                    state.notice?.let { put("notice", it) }
                    // Passing connecting = true is the only way putFleet will write the
                    // AI-before-its-node placeholder.
                    state.fleet?.let { putFleet(it, connecting = true) }
                }

                is TunnelState.Connected -> {
                    put("state", "connected")
                    putTarget(state.target)
                    put("place", state.place)
                    put("name", state.name)
                    state.notice?.let { put("notice", it) }
                    if (state.alwaysOn) put("always_on", true)
                    if (state.country.isNotEmpty()) put("country", state.country)
                    if (state.countryCode.isNotEmpty()) put("country_code", state.countryCode)
                    // decode rebuilds these facts only for a home target, and for such a target it
                    // always builds them, using neutral values for missing keys.
                    state.home?.let { home ->
                        if (home.carriedBy.isNotEmpty()) put("carried_by", home.carriedBy)
                        if (home.handshakeAt > 0) put("handshake_at", home.handshakeAt)
                        if (home.exit) put("exit", true)
                    }
                    // Empty strings are skipped here, and decode also maps an empty value to null,
                    // so both forms read back the same.
                    state.engine?.takeIf(String::isNotEmpty)?.let { put("engine", it) }
                    state.road?.takeIf(String::isNotEmpty)?.let { put("road", it) }
                    // Everything is the default on both sides, so only other routings are written,
                    // as their raw value.
                    if (state.russianRouting != RussianRouting.Everything) put("russian_routing", state.russianRouting.rawValue)
                    if (state.russianPrefixCount > 0) put("russian_prefixes", state.russianPrefixCount)
                    state.splitInertReason?.takeIf(String::isNotEmpty)?.let { put("split_inert", it) }
                    if (state.lockdown) put("lockdown", true)
                    if (state.waitingForNetwork) put("waiting", true)
                    state.fleet?.let { putFleet(it, connecting = false) }
                }

                is TunnelState.Error -> {
                    put("state", "error")
                    put("text", state.text)
                    // An error state may have no target, and decode reads it without checkNotNull,
                    // so it gets a null target.
                    state.target?.let { putTarget(it) }
                    state.outcome?.let { put("outcome", it) }
                    state.endKind?.let { put("end_kind", it) }
                    if (state.held) put("held", true)
                }
            }
        }
        // The builder's object is written out as compact JSON text.
        return json.toString()
    }

    fun decode(text: String): TunnelStateRecord? {
        return try {
            // Malformed text, or a root that is not an object, throws here, and the catch below
            // turns that into null.
            val obj = Json.parseToJsonElement(text).jsonObject
            // The version must be an unquoted integer: "v":1 passes, but "v":"1" reads as null and
            // rejects the blob.
            val version = long(obj, "v") ?: return null
            if (version != VERSION.toLong()) return null
            // pid is read as an Int; a value that is absent or outside Int range reads as 0.
            val recordPid = (obj["pid"] as? JsonPrimitive)?.intOrNull ?: 0
            val since = long(obj, "since") ?: 0
            // A missing or unrecognised state word falls to the else branch, and a null state
            // makes the whole decode return null.
            val state = when (string(obj, "state")) {
                "disconnected" -> TunnelState.Disconnected(string(obj, "reason"), since)
                "connecting" -> TunnelState.Connecting(
                    checkNotNull(target(obj)) { "no target" }, string(obj, "place").orEmpty(), string(obj, "name").orEmpty(),
                    since, flag(obj, "always_on"), string(obj, "outcome"), string(obj, "notice"),
                    fleet(obj, connecting = true),
                )

                "connected" -> {
                    // checkNotNull throws IllegalStateException when neither id key gives a
                    // target; it is caught below and the record becomes null.
                    val target = checkNotNull(target(obj)) { "no target" }
                    TunnelState.Connected(
                        target, string(obj, "place").orEmpty(), string(obj, "name").orEmpty(), since,
                        string(obj, "notice"), flag(obj, "always_on"),
                        string(obj, "country").orEmpty(), string(obj, "country_code").orEmpty(),
                        // Home session facts are decoded only for a home target.
                        if (target is TunnelTarget.Home) HomeSessionFacts(
                            carriedBy = string(obj, "carried_by").orEmpty(),
                            handshakeAt = long(obj, "handshake_at") ?: 0,
                            exit = flag(obj, "exit"),
                        ) else null,
                        string(obj, "engine")?.takeIf(String::isNotEmpty),
                        string(obj, "road")?.takeIf(String::isNotEmpty),
                        string(obj, "russian_routing")?.let { RussianRouting.fromRawValue(it) } ?: RussianRouting.Everything,
                        // Out-of-range counts read as none.
                        bounded(obj, "russian_prefixes") ?: 0,
                        string(obj, "split_inert")?.takeIf(String::isNotEmpty),
                        flag(obj, "lockdown"),
                        flag(obj, "waiting"),
                        fleet(obj, connecting = false),
                    )
                }

                "error" -> TunnelState.Error(
                    string(obj, "text").orEmpty(), target(obj),
                    since, string(obj, "outcome"), string(obj, "end_kind"), flag(obj, "held"),
                )

                else -> null
            }
            // Record-level fields are read only after a state was decoded.
            state?.let {
                TunnelStateRecord(
                    state = it,
                    pid = recordPid,
                    onDemandWait = flag(obj, "on_demand_wait"),
                    press = long(obj, "press") ?: 0,
                )
            }
        } catch (e: Exception) {
            // Every failure ends here, so callers see only a record or null and never an
            // exception.
            null
        }
    }

    /** A positive value that fits an `Int`, or null. */
    private fun bounded(obj: JsonObject, key: String): Int? =
        long(obj, key)?.takeIf { it in 0..Int.MAX_VALUE }?.toInt()

    /** Absent or not a boolean reads as false. */
    private fun flag(obj: JsonObject, key: String): Boolean =
        (obj[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true

    /** Reads the fleet facts; the phase is stored as its word from [FleetFacts.PHASE_WORDS]. */
    private fun fleet(obj: JsonObject, connecting: Boolean): FleetFacts? {
        // Without a phase word the state carries no fleet facts.
        val phase = string(obj, "fleet_phase") ?: return null
        // PHASE_WORDS is searched in reverse, from word to phase; an unknown word drops the fleet
        // facts.
        val words = FleetFacts.PHASE_WORDS.entries.firstOrNull { it.value == phase } ?: return null
        val facts = words.key
        // {"fleet_phase": connecting word, "fleet_ai": true} with no coordinate keys gives the
        // placeholder only in the connecting state; in the connected state it reaches the rows
        // check and returns null.
        if (connecting && facts == FleetSessionReport.Phase.Connecting && flag(obj, "fleet_ai")) {
            // An AI claim without coordinates is the before-its-node fact; otherwise read it as usual.
            val hasCoordinates = listOf("fleet_row", "fleet_rows", "fleet_road").any(obj::containsKey)
            if (!hasCoordinates) return FleetFacts.AI_BEFORE_ITS_NODE
        }
        // rows must be at least 1; a missing or zero count discards all fleet facts.
        val rows = long(obj, "fleet_rows")?.takeIf { it in 1..Int.MAX_VALUE }?.toInt() ?: return null
        // row must lie in 1..rows, so rows 3 accepts row 3 but not row 4. The road must be
        // non-empty, a non-positive carriedAt reads as 0, and progress outside 0..1 reaches ring
        // as null.
        return FleetFacts(
            phase = facts,
            row = long(obj, "fleet_row")?.takeIf { it in 1..rows }?.toInt() ?: return null,
            rows = rows,
            road = string(obj, "fleet_road")?.takeIf(String::isNotEmpty) ?: return null,
            ai = flag(obj, "fleet_ai"),
            carriedAt = long(obj, "fleet_carried_at")?.takeIf { it > 0 } ?: 0,
            progress = FleetFacts.ring(facts, double(obj, "fleet_progress")?.takeIf { it in 0.0..1.0 }),
        )
    }

    /** Before-its-node facts are written only as the AI claim while connecting. */
    private fun JsonObjectBuilder.putFleet(f: FleetFacts, connecting: Boolean) {
        // A phase with no word is not written, so it reads back as no fleet facts.
        val word = FleetFacts.PHASE_WORDS[f.phase] ?: return
        if (f.beforeItsNode) {
            // Other before-its-node facts, and the placeholder in the connected state, are left
            // out entirely.
            if (!(connecting && f == FleetFacts.AI_BEFORE_ITS_NODE)) return
            put("fleet_phase", word)
            put("fleet_ai", true)
            // Because no coordinate keys are written, fleet() treats this object as the
            // placeholder.
            return
        }
        put("fleet_phase", word)
        put("fleet_row", f.row)
        put("fleet_rows", f.rows)
        put("fleet_road", f.road)
        // These keys are written only when non-neutral and match the defaults fleet() uses when
        // they are missing.
        if (f.ai) put("fleet_ai", true)
        if (f.carriedAt > 0) put("fleet_carried_at", f.carriedAt)
        f.progress?.let { put("fleet_progress", it) }
    }

    /**
     * A fleet target is stored as the numeric server_id, and a home target as the string home_id.
     */
    private fun JsonObjectBuilder.putTarget(target: TunnelTarget) = when (target) {
        is TunnelTarget.Fleet -> put("server_id", target.id)
        is TunnelTarget.Home -> put("home_id", target.nodeID)
    }

    /**
     * A non-empty home_id takes precedence over server_id. An empty one falls through to
     * server_id, and a quoted server_id is rejected.
     */
    private fun target(obj: JsonObject): TunnelTarget? = string(obj, "home_id")?.takeIf(String::isNotEmpty)?.let(TunnelTarget::Home)
        ?: long(obj, "server_id")?.let(TunnelTarget::Fleet)

    /** Here because the parser is lenient: a number for a string key is read as non-null. */
    private fun string(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull

    /**
     * Quoted numbers are rejected, and a fractional value such as 1.5 also reads as null.
     */
    private fun long(obj: JsonObject, key: String): Long? = (obj[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    /**
     * An integer literal such as 1 reads as 1.0, and a quoted number reads as null.
     */
    private fun double(obj: JsonObject, key: String): Double? = (obj[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
}
