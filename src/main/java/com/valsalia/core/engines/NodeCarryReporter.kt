/*
 * Builds the JSON report for a carry sweep. payload turns each unit into an entry, wraps the
 * entries with the sweep id, kind and network type, and then merges in origin fields without
 * overwriting those keys. Each entry has fixed fields plus optional ones. held, reason and outcome
 * turn the result state into report words. masked replaces IPv4 addresses and clear IPv6 addresses
 * in the free-text detail. Timestamps are cut to whole seconds in ISO instant form.
 */
package com.valsalia.core.engines

import com.valsalia.core.logic.NodeCarryUnit
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.PhoneOrigin
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class NodeCarryReporter {

    fun payload(
        units: List<NodeCarryUnit>,
        sweepID: String,
        networkType: String,
        origin: PhoneOrigin? = null,
    ): JsonObject {
        // Units whose entry is null are dropped, so results can be shorter than units or even
        // empty.
        val results = units.mapNotNull { u -> entry(u.serverID, u.step, u.result, iso(u.settledAt)) }
        val body = linkedMapOf<String, JsonElement>(
            "sweep_id" to JsonPrimitive(sweepID),
            "kind" to JsonPrimitive("carry"),
            "network_type" to JsonPrimitive(networkType),
            "results" to JsonArray(results),
        )
        // A null origin adds no extra keys.
        val fields = origin?.fields ?: JsonObject(emptyMap())
        for ((key, value) in fields) {
            // Keys already in body win, so an origin field named sweep_id or results is discarded
            // rather than replacing the sweep's own value.
            if (key !in body) body[key] = value
        }
        return JsonObject(body)
    }

    companion object {
        internal fun entry(
            serverID: Long,
            step: NodeCarryStep,
            result: NodeCarryStepResult,
            measuredAt: String,
        ): JsonObject? {
            // An unsettled result yields no entry, and payload relies on this null to filter such
            // results out.
            if (!result.isSettled) return null
            // measured is true only for Ok and Failed. rtt_ms falls back to 0 when ms is null, so
            // readers should check measured before trusting it.
            val map = linkedMapOf<String, JsonElement>(
                "server_id" to JsonPrimitive(serverID),
                "layer" to JsonPrimitive(step.rawValue),
                "ok" to JsonPrimitive(result.state == NodeCarryState.Ok),
                "measured" to JsonPrimitive(result.state == NodeCarryState.Ok || result.state == NodeCarryState.Failed),
                "rtt_ms" to JsonPrimitive(result.ms ?: 0L),
                "outcome" to JsonPrimitive(outcome(result)),
                "detail" to JsonPrimitive(masked(result.detail)),
                "measured_at" to JsonPrimitive(measuredAt),
            )
            held(result)?.let { map["held"] = JsonPrimitive(it) }
            val word = result.word
            // A null word, an empty word or a lone dash counts as absent and is not written.
            if (!word.isNullOrEmpty() && word != "—") map["word"] = JsonPrimitive(word)
            result.wanted?.let { map["wanted"] = JsonPrimitive(it) }
            // bytes is capped at wanted when both are present, so 150000 read against 102400
            // wanted is reported as 102400.
            result.bytes?.let { proven -> map["bytes"] = JsonPrimitive(result.wanted?.let { minOf(proven, it) } ?: proven) }
            result.kbps?.let { map["kbps"] = JsonPrimitive(it) }
            result.mtu?.let { map["mtu"] = JsonPrimitive(it) }
            reason(result)?.let { map["reason"] = JsonPrimitive(it) }
            return JsonObject(map)
        }

        /**
         * Truncation drops sub-second digits, so 12:00:05.987Z formats as 12:00:05Z.
         */
        private fun iso(at: Instant): String =
            DateTimeFormatter.ISO_INSTANT.format(at.truncatedTo(ChronoUnit.SECONDS))

        internal fun masked(detail: String): String {
            // Text with neither a colon nor a dot cannot match either pattern, so both regex
            // passes are skipped.
            if (':' !in detail && '.' !in detail) return detail
            // IPv6 runs first so that an address with a dotted tail is masked whole, instead of
            // the IPv4 pass turning it into a v6 prefix followed by <ip>.
            val tightened = ipv6Pattern.replace(detail) { match -> maskV6Match(match) }
            return ipv4Pattern.replace(tightened, "<ip>")
        }

        // Masks only matches that are clearly IPv6: compressed, eight groups, or six groups with an IPv4 tail.
        private fun maskV6Match(match: MatchResult): CharSequence {
            // The %zone part is ignored when counting, so fe80::1%wlan0 still counts as
            // compressed, and the whole match including the zone is replaced.
            val raw = match.value.substringBefore('%')
            val colons = raw.count { it == ':' }
            val embeddedV4 = raw.substringAfterLast(':').contains('.')
            // A clock time such as 12:30:45 also matches the pattern, but it has two colons and no
            // ::, so it is returned unchanged.
            return if ("::" in raw || colons == 7 || (embeddedV4 && colons == 6)) "<ip6>" else match.value
        }

        /**
         * held gives the reason a result has no measurement, or null for states that have a real
         * outcome.
         */
        internal fun held(r: NodeCarryStepResult): String? = when (r.state) {
            NodeCarryState.Ok, NodeCarryState.Failed, NodeCarryState.Ours -> null
            NodeCarryState.Skipped -> "skipped"
            NodeCarryState.Disabled -> "disabled"
            // A NotMeasured result without a usable word is reported as unreached, and reason maps
            // that to not_reached.
            NodeCarryState.NotMeasured -> if (r.word.isNullOrEmpty() || r.word == "—") "unreached" else "not_measured"
            NodeCarryState.Pending, NodeCarryState.Running -> "not_measured"
        }

        internal fun reason(r: NodeCarryStepResult): String? = when (r.state) {
            NodeCarryState.Ok, NodeCarryState.Ours, NodeCarryState.Disabled,
            NodeCarryState.Pending, NodeCarryState.Running -> null
            NodeCarryState.Skipped -> "not_reached"
            // Failure words fold into coarse reasons: timeout and no first byte both give timeout,
            // and any other word starting with short gives partial, which lines up with outcome's
            // short.
            NodeCarryState.Failed -> when (val word = r.word.orEmpty()) {
                "timeout" -> "timeout"
                "no tcp", "refused" -> "unreachable"
                "reset" -> "reset"
                "not a HS", "cookie", "not ours" -> "no_handshake"
                "no first byte" -> "timeout"
                else -> if (word.startsWith("short")) "partial" else "other"
            }
            NodeCarryState.NotMeasured -> if (held(r) == "unreached") "not_reached" else null
        }

        /**
         * Every state without a measurement becomes held here, and held() supplies the finer
         * label.
         */
        internal fun outcome(r: NodeCarryStepResult): String = when (r.state) {
            NodeCarryState.Ok -> "ok"
            NodeCarryState.Failed -> if (r.word.orEmpty().startsWith("short")) "short" else "fail"
            NodeCarryState.Ours -> "ours"
            NodeCarryState.Skipped, NodeCarryState.Disabled, NodeCarryState.NotMeasured,
            NodeCarryState.Pending, NodeCarryState.Running -> "held"
        }

        private val ipv4Pattern =
            Regex("(?<![0-9])(?<![0-9]\\.)(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?![0-9])(?!\\.[0-9])")
        /**
         * Groups may be empty so that compressed forms match. The tail may be a dotted quad and an
         * optional %zone, and the lookbehind rejects starts inside a word or a dotted run.
         */
        private val ipv6Pattern = Regex(
            "(?<![0-9A-Za-z:.])(?:[0-9A-Fa-f]{0,4}:){2,7}" +
                "(?:[0-9]{1,3}(?:\\.[0-9]{1,3}){3}|[0-9A-Fa-f]{0,4})(?:%[0-9A-Za-z_.-]+)?" +
                "(?![0-9A-Za-z:])",
        )
    }
}
