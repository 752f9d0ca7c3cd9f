package com.valsalia.core.models

import com.valsalia.core.config.trimmingWhitespaces
import com.valsalia.core.coreJson
import com.valsalia.core.logic.RoutePolicyDecision
import com.valsalia.core.logic.RoutePolicySnapshot
import java.time.Instant
import kotlin.math.abs
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The recording journal folded into its parts: the head, the classified policy snapshot,
 * every recorded flow, the name book, every recorded road, and the count of lines that
 * could not be read.
 *
 * [forRecording] keeps the journal only when its head belongs to the given session start.
 */
data class RecordingJournal(
    val head: RecordingJournalHead?,
    val flows: List<RecordedFlow>,
    val names: List<RecordedName>,
    val policy: RoutePolicySnapshot?,
    val roads: List<RecordedRoad>,
    val malformedLines: Int,
) {
    fun forRecording(startedAt: Instant): RecordingJournal {
        // A journal without a head is dropped, even if it holds flows or roads.
        val head = head ?: return empty
        // The journal is kept only when its head start and the given start differ by less than
        // 0.001; any other journal is dropped whole.
        return if (abs(head.startedAtEpoch - startedAt.timeIntervalSince1970) < 0.001) this else empty
    }

    /**
     * If an address has several roads, the first recorded one wins.
     */
    fun road(address: String): RoutePolicyDecision? =
        roads.firstOrNull { it.address == address }?.decision

    /** Names the plugin answered for one resolved address, first-seen order. */
    fun names(address: String): List<String> =
        names.filter { address in it.addresses }.map { it.name }.distinct()

    companion object {
        val empty = RecordingJournal(
            head = null,
            flows = emptyList(),
            names = emptyList(),
            policy = null,
            roads = emptyList(),
            malformedLines = 0,
        )

        /** Fold the journal text, counting every row that cannot be read as malformed. */
        fun parse(text: String): RecordingJournal {
            var head: RecordingJournalHead? = null
            val flows = mutableListOf<RecordedFlow>()
            var names = mutableListOf<RecordedName>()
            var policy: RoutePolicySnapshot? = null
            val roads = mutableListOf<RecordedRoad>()
            var malformed = 0
            for (line in text.split('\n')) {
                // Blank lines are skipped without being counted, so a trailing newline adds
                // nothing to the malformed count, while a whitespace-only line does count as
                // malformed.
                if (line.isEmpty()) continue
                val trimmed = line.trimmingWhitespaces()
                val element = if (trimmed.isEmpty()) null else kindOf(trimmed)
                if (element == null) {
                    malformed++
                    continue
                }
                val (json, kind) = element
                val decoded: Any? = try {
                    when (kind) {
                        "head" -> coreJson.decodeFromJsonElement<RecordingJournalHead>(json)
                        "dns" -> coreJson.decodeFromJsonElement<RecordedName>(json)
                        "policy" -> coreJson.decodeFromJsonElement<PolicyLine>(json).policy
                        "flow" -> coreJson.decodeFromJsonElement<RecordedFlow>(json)
                        "road" -> coreJson.decodeFromJsonElement<RecordedRoad>(json)
                        else -> null
                    }
                } catch (e: IllegalArgumentException) {
                    null
                }
                // A later head or policy line replaces an earlier one, so the last one wins. An
                // unknown kind or a row that fails to decode counts as malformed.
                when (decoded) {
                    is RecordingJournalHead -> head = decoded
                    is RecordedName -> names.add(decoded)
                    is RoutePolicySnapshot -> policy = decoded
                    is RecordedFlow -> flows.add(decoded)
                    is RecordedRoad -> roads.add(decoded)
                    else -> malformed++
                }
            }
            return RecordingJournal(head, flows, names, policy, roads, malformed)
        }

        /** Parses one line as a JSON object and reads its string kind from the "k" field. */
        private fun kindOf(line: String): Pair<JsonObject, String>? {
            val json = try {
                coreJson.parseToJsonElement(line)
            } catch (e: IllegalArgumentException) {
                // Rows that are not JSON, are not an object, or lack a string "k" give null, and
                // the caller counts them as malformed.
                return null
            } as? JsonObject ?: return null
            val kind = (json["k"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content ?: return null
            return json to kind
        }

        @Serializable
        private data class PolicyLine(val k: String, val policy: RoutePolicySnapshot)
    }
}
