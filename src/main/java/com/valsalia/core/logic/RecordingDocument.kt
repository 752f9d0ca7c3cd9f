/*
 * Turns one traffic recording into a plain-text report. `build` composes a `Parts` value of five
 * line lists: header, tape, flows, names and the two-roads check. `render` joins those lists into
 * the final text, and `fit` shrinks a `Parts` until its rendered text is within a code-point
 * ceiling. `fit` measures by rendering the whole document after every dropped line, so it works on
 * the `Parts` from `build` before the final `render`. `policyLines` supplies the header's
 * route-policy lines inside `build`, and `window` independently picks entries between two
 * instants. Every stamp in one document is formatted in the single zone given to `build`.
 */
package com.valsalia.core.logic

import com.valsalia.core.models.FlowOutcome
import com.valsalia.core.models.RecordingJournal
import com.valsalia.core.models.TrafficRecording
import com.valsalia.core.models.timeIntervalSince1970

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * What a recording document shows for the traffic it composes: the activity
 * tape, the journal's flows and names, the road each flow and each name took,
 * and the two-roads check. Pure string and number work.
 */
object RecordingDocument {

    /** A flow line begins with its HH:mm:ss.SSS start stamp and an en dash. */
    private val flowLinePrefix: Regex = Regex("^\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\u2013")

    /** The tape window: start to stop request, edges inclusive on both sides. */
    fun window(entries: List<ActivityLog.Entry>, from: Instant, to: Instant): List<ActivityLog.Entry> =
        entries.filter { it.at >= from && it.at <= to }

    /**
     * The route policy the extension appended at the stop, as header lines;
     * says so when none was captured.
     */
    fun policyLines(s: RoutePolicySnapshot?): List<String> {
        // With no snapshot, the header gets exactly one explanatory line and none of the fields
        // below are read.
        if (s == null) {
            return listOf(
                "route policy: not captured \u2014 the extension appended none (no tunnel at the stop, or the stop was not confirmed)"
            )
        }
        // A null server list and an empty one are told apart: null reads "not recorded", empty
        // reads "none".
        val dns = when (val servers = s.dnsServers) {
            null -> "not recorded"
            else -> if (servers.isEmpty()) "none" else servers.joinToString(",")
        }
        // Both fields present gives "protocol via endpoint". A null protocol gives "none" even if
        // an endpoint is set. A protocol without an endpoint is shown alone.
        val rung = when {
            s.rungProtocol != null && s.rungEndpoint != null ->
                s.rungProtocol + " via " + s.rungEndpoint
            s.rungProtocol == null -> "none \u2014 the node's own endpoint"
            else -> s.rungProtocol
        }
        val out = mutableListOf(
            "route policy: engine=" + s.engine.rawValue +
                " rung=" + rung +
                " node=" + s.nodeEndpoint +
                " routing=" + s.russianRouting.rawValue +
                " applied=" + s.appliedRussianPrefixCount + " prefixes" +
                " lan bypass=" + (if (s.lanBypass) "on" else "off") +
                " ipv6=" + (if (s.carriesIPv6) "carried" else "not carried") +
                " control plane excluded=" + s.controlPlaneExclusionCount +
                " dns=" + dns
        )
        // An inert reason adds a second policy line; otherwise the list has the single summary
        // line.
        s.inertReason?.let { out.add("route policy: inert \u2014 $it") }
        return out
    }

    /**
     * Compose the document's parts: header, tape, flows inside the tunnel,
     * names and the two-roads check, with times in the given zone.
     */
    fun build(
        deviceHeader: List<String>,
        startedAt: Instant,
        stopRequestedAt: Instant,
        network: String?,
        provider: String?,
        journal: RecordingJournal,
        tape: List<ActivityLog.Entry>,
        plan: RoadCheckPlan,
        roads: List<RoadCheckResult>,
        directResolver: String,
        probeAddresses: Set<String>,
        journalAbsence: String?,
        stopNote: String?,
        timeZone: ZoneId = ZoneId.systemDefault(),
    ): Parts {
        // All three formatters share the caller's zone and `Locale.ROOT`, so a document's stamps
        // agree with each other whatever the device locale.
        val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT).withZone(timeZone)
        val stampFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS", Locale.ROOT).withZone(timeZone)
        val clockFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT).withZone(timeZone)

        // — file header —
        val head = deviceHeader.toMutableList()
        val stopped = journal.head?.captureStoppedAt
        // Sign decides the wording. Capture stopped 0.25 s before the request gives g = -0.25 and
        // "0.2 s before" after half-even rounding. Equal times give "+0.0 s after".
        val gap = if (stopped != null) {
            val g = stopped.timeIntervalSince1970 - stopRequestedAt.timeIntervalSince1970
            if (g < 0) " · capture stopped ${oneDecimal(-g)} s before the request"
            else " · capture stopped +${oneDecimal(g)} s after the request"
        } else {
            " · capture stop time unknown"
        }
        // The stop shows only its clock time when it falls on the start's local date. A 23:59:50
        // start with a 00:00:05 stop gets the full date.
        val sameDay = startedAt.atZone(timeZone).toLocalDate() == stopRequestedAt.atZone(timeZone).toLocalDate()
        val stopWall = if (sameDay) clockFormatter.format(stopRequestedAt) else dateFormatter.format(stopRequestedAt)
        // `toInt` truncates toward zero, so a 9.9 s recording reads "9 s".
        val seconds = (stopRequestedAt.timeIntervalSince1970 - startedAt.timeIntervalSince1970).toInt()
        head.add(
            "recording: ${dateFormatter.format(startedAt)} → $stopWall" +
                " stop requested (${seconds} s)$gap"
        )
        head.add("network: ${network ?: "unknown"}")
        head.add("provider: ${provider ?: "unknown"}")
        head.addAll(policyLines(journal.policy))
        // The absence note is written only when the journal has no head. A caller-supplied reason
        // replaces the default text.
        if (journal.head == null) {
            head.add(
                "journal: none — " + (journalAbsence ?: (
                    "the extension wrote no journal for this recording (no tunnel joined it, " +
                        "or the engine on that road has no traffic monitor — the tape says which)"
                    ))
            )
        }
        // A missing head counts as zero drops, so no drop line appears.
        val dropped = journal.head?.dropped ?: 0L
        if (dropped > 0) head.add("journal: $dropped lines dropped by the journal's ceiling")
        if (journal.malformedLines > 0) {
            head.add("journal: ${journal.malformedLines} lines could not be read")
        }
        stopNote?.let { head.add(it) }

        // — tape —
        val tapeLines: List<String> = if (tape.isEmpty()) {
            listOf("(nothing on the tape in this window)")
        } else {
            // The rendered tape is split into single lines so that `fit` can remove them one at a
            // time.
            ActivityLog.render(tape, timeZone = timeZone).split("\n")
        }

        // — flows —
        val flows = mutableListOf<String>()
        if (journal.flows.isEmpty()) {
            flows.add("(no flows)")
        } else {
            flows.add("${journal.flows.size} flows")
            // Oldest first, by start time.
            for (f in journal.flows.sortedBy { it.startedAtEpoch }) {
                val parts = mutableListOf(
                    "${stampFormatter.format(f.startedAt)}–${stampFormatter.format(f.lastSeenAt)}",
                    f.remoteDisplay,
                    f.proto.label + " " + f.ipVersion.label,
                    "tx " + NumberText.grouped(f.txBytes),
                    "rx " + NumberText.grouped(f.rxBytes),
                )
                if (f.tcpFlags.summary.isNotEmpty()) parts.add(f.tcpFlags.summary)
                // The road is looked up by the flow's remote address; an address with no known
                // road shows "?".
                val road = journal.road(f.remoteAddress)
                parts.add("route=" + (road?.label ?: "?"))
                val egress = f.route
                // The outbound route is shown only when the engine reports connections and the
                // flow carries a route.
                if (f.engine.reportsConnections && egress != null) {
                    parts.add("outbound=$egress")
                }
                parts.add(f.end.label)
                parts.add(FlowOutcome.judge(f).rawValue)
                var line = parts.joinToString("  ")
                // Flows that opened after the stop was requested are marked.
                if (f.startedAt > stopRequestedAt) line += " · after the stop request"
                if (f.remoteAddress in probeAddresses) {
                    line += " · probe target (matches an address a ValsaLia check used)"
                }
                flows.add(line)
            }
        }
        // This note is added even when there are no flows, so the section is never a single line.
        flows.add("(DNS over TCP is not parsed; names come from UDP answers only)")
        if (journal.flows.isNotEmpty()) {
            // The policy's engine is preferred over the head's. With neither, `engineReports` is
            // false and both engine-specific clauses are left out.
            val e = journal.policy?.engine ?: journal.head?.engine
            val engineReports = e?.reportsConnections ?: false
            flows.add(
                "(end: \"at stop\" = still in the table when the capture stopped;" +
                    (if (engineReports) " a connection's own close is not observed on this engine" +
                        " —" else "") +
                    " the interval is first and last activity, not the connection's life" +
                    (if (engineReports) "; \"ok\" = something came back, not a FIN and not a whole page" else "") +
                    ")"
            )
        }

        // — names —
        val names = mutableListOf<String>()
        // `seen` keeps one line per distinct name, in the order each name first appears in the
        // journal.
        val seen = HashSet<String>()
        for (name in journal.names) {
            if (!seen.add(name.name)) continue
            // Every sighting of the name contributes its addresses, in first-seen order, without repeats.
            val merged = journal.names.filter { it.name == name.name }
            val addrs = mutableListOf<String>()
            for (n in merged) for (a in n.addresses) if (a !in addrs) addrs.add(a)
            val described = addrs.map { address ->
                val road = journal.road(address)
                "$address [${road?.label ?: "road unknown"}]"
            }
            names.add(name.name + " → " + described.joinToString(", "))
        }
        // The empty-names note gives the head's DNS counters when a head exists, otherwise a
        // generic line.
        if (names.isEmpty()) {
            val h = journal.head
            names.add(
                if (h != null) {
                    "(no names captured — UDP sessions to port 53 under the recording: ${h.udp53Sessions};" +
                        " DNS answers seen: ${h.dnsAnswersSeen}, parsed: ${h.dnsAnswersParsed};" +
                        " only UDP answers from port 53 are read)"
                } else {
                    "(no names — no DNS answer was seen inside the tunnel)"
                }
            )
        }

        // — roads —
        val roadSection = mutableListOf<String>()
        // Missing policy or server list gives the resolver an empty list.
        val dnsServers = journal.policy?.dnsServers ?: emptyList()
        val resolver = TunnelResolver.of(dnsServers)
        // Only when both the plan and the results are empty does the section become one
        // placeholder line.
        if (plan.items.isEmpty() && roads.isEmpty()) {
            roadSection.add(
                if (journal.head == null) "(nothing to measure)"
                else "(nothing to measure — no captured names; IP-only flows are not probed)"
            )
        } else {
            // A result counts as limited if any of its three legs was not measured; it counts once
            // however many are.
            val limited = roads.count {
                it.ownRoad is RoadLeg.NotMeasured ||
                    it.direct is RoadLeg.NotMeasured ||
                    it.dns is DNSComparison.NotMeasured
            }
            // With 20 planned items and 5 left out, the summary reads "20 of 25 names in the
            // plan".
            roadSection.add(
                "${plan.items.size} of ${plan.items.size + plan.leftOut} names in the plan" +
                    " ($limited with a leg not measured); direct DNS asked at $directResolver"
            )
            for (r in roads) {
                // The plan item is matched by name, first match only. A result with no plan item
                // gets an empty address list, so its line has no tunnel roads.
                val item = plan.items.firstOrNull { it.name == r.name }
                val addrs = item?.tunnelAddresses ?: emptyList()
                // The DNS comparison is filtered through the tunnel's resolvers.
                val filtered = RoadCheckResult(
                    name = r.name,
                    ownRoad = r.ownRoad,
                    direct = r.direct,
                    dns = DNSComparison.withFilter(r.dns, resolver),
                )
                roadSection.add(filtered.line(addrs.map { journal.road(it) }))
            }
            // The leftover note appears only when the plan left names out.
            if (plan.leftOut > 0) {
                roadSection.add("(${plan.leftOut} names not measured — the queue ended at 20)")
            }
        }

        return Parts(
            header = head, tape = tapeLines, flows = flows,
            names = names, roads = roadSection,
        )
    }

    /** The whole document as plain text, one section per part. */
    fun render(p: Parts): String {
        // The title and header lines come with no blank line; each of the four sections then gets
        // a blank line and an "== title ==" line.
        val out = mutableListOf("ValsaLia traffic recording")
        out.addAll(p.header)
        fun section(title: String, lines: List<String>) {
            out.add("")
            out.add("== $title ==")
            out.addAll(lines)
        }
        section("tape", p.tape)
        section("flows inside the tunnel", p.flows)
        section("names", p.names)
        section("two roads", p.roads)
        return out.joinToString("\n")
    }

    /**
     * Only lines that start with a full millisecond stamp and an en dash count as flow lines. The
     * count line, the notes and any drop note are never removed by `fit`.
     */
    private fun isFlowLine(line: String): Boolean = flowLinePrefix.containsMatchIn(line)

    /**
     * A previous drop note at the top is replaced rather than stacked. Any other first line, such
     * as the flow count or "(nothing on the tape…)", stays and the note is put before it.
     */
    private fun withDropNote(lines: List<String>, note: String): List<String> {
        val first = lines.firstOrNull()
        if (first != null && first.startsWith("(") && first.contains("oldest ") &&
            first.contains("dropped to fit")
        ) {
            return listOf(note) + lines.drop(1)
        }
        return listOf(note) + lines
    }

    /**
     * Drops the oldest flow lines, then the oldest tape lines, until the
     * rendered text is within [ceiling] code points; each section keeps one
     * note counting its drops.
     */
    fun fit(parts: Parts, ceiling: Int = TrafficRecording.logCeiling): Parts {
        // Flows are trimmed to exhaustion before any tape line goes. Header, names and roads are
        // never trimmed, so the result can still exceed the ceiling when both loops stop.
        var p = parts
        var droppedFlows = 0
        while (fitOver(p, ceiling)) {
            // The first flow line is the oldest because `build` sorts flows by start time.
            val idx = p.flows.indexOfFirst { isFlowLine(it) }
            if (idx < 0) break
            droppedFlows += 1
            val flows = p.flows.toMutableList()
            flows.removeAt(idx)
            p = p.copy(
                flows = withDropNote(
                    flows,
                    "($droppedFlows oldest flow lines dropped to fit the ceiling of ${NumberText.grouped(ceiling)} characters)",
                ),
            )
        }
        var droppedTape = 0
        while (fitOver(p, ceiling)) {
            // Lines starting with "(" are skipped, which protects the drop note and placeholder
            // lines. Removal goes in the order the tape lines appear.
            val idx = p.tape.indexOfFirst { !it.startsWith("(") }
            if (idx < 0) break
            droppedTape += 1
            val out = p.tape.toMutableList()
            out.removeAt(idx)
            p = p.copy(
                tape = withDropNote(
                    out,
                    "($droppedTape oldest tape lines dropped to fit the ceiling of ${NumberText.grouped(ceiling)} characters)",
                ),
            )
        }
        return p
    }

    /**
     * Counting code points rather than UTF-16 units makes a character outside the Basic
     * Multilingual Plane count once.
     */
    private fun fitOver(parts: Parts, ceiling: Int): Boolean {
        val text = render(parts)
        return text.codePointCount(0, text.length) > ceiling
    }

    /**
     * `BigDecimal(Double)` keeps the exact binary value before rounding half-even to one place.
     * Exact halves like 0.25 give "0.2" and 0.75 gives "0.8".
     */
    private fun oneDecimal(value: Double): String =
        BigDecimal(value).setScale(1, RoundingMode.HALF_EVEN).toPlainString()

    /** The document's sections. */
    data class Parts(
        val header: List<String>,
        val tape: List<String>,
        val flows: List<String>,
        val names: List<String>,
        val roads: List<String>,
    )
}
