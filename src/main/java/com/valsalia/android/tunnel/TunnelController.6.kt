package com.valsalia.android.tunnel

import com.valsalia.android.journal.Journal
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.ConnectIntentGate
import com.valsalia.core.logic.ConnectRefusal
import com.valsalia.core.logic.FleetPlan
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.Server
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class TunnelController(
    private val sdkInt: Int,
    private val wgPrivateKey: () -> ByteArray?,
) {

    private var routingChange: Boolean = false

    /**
     * Runs the fleet connect flow: picks the transport, plans the rows, drops the families whose
     * node refuses the connect intent, and hands the run to the walker.
     */
    private suspend fun runFleetConnect(
        serverID: Long,
        server: Server?,
        word: String,
        lan: Boolean,
        choice: TransportChoice,
        routing: Routing,
        redial: Boolean,
        systemStart: Boolean,
        automatic: Boolean,
        alwaysBefore: Boolean,
        asn: Long?,
    ) {
        // A server no longer listed fails before any transport or plan is chosen.
        if (server == null) {
            failConnect(
                "This server is not in your list any more. Refresh the list and try again.",
                serverID,
                FleetAiWalk.EndKind.Refused.word,
            )
            return
        }
        val honoured = Roads.honoured(choice)
        // When the honoured transport differs from the chosen one, the log shows both, e.g. the
        // honoured value followed by " slot=" and the chosen value.
        val transport = honoured.rawValue + if (honoured != choice) " slot=${choice.rawValue}" else ""
        val sweep = readCarryMemory(word, serverID, asn)
        val planned = Roads.fleetPlan(server, choice, asn, sweep)
        val green = planned.green
        // Only a ConnectRefusal supplies its own message; any other error shows the generic text,
        // and openingKind receives a null refusal.
        val plan = planned.plan.getOrElse { e ->
            val refusal = e as? ConnectRefusal
            Journal.say(
                "ValsaLiaTunnel",
                "$word server=$serverID refused: ${refusal?.javaClass?.simpleName ?: e.javaClass.simpleName} transport=$transport",
            )
            failConnect(
                refusal?.message ?: "Something went wrong while connecting. Try again.",
                serverID,
                openingKind(refusal, asn),
            )
            return
        }

        // Only the first refused row is kept, so its text is what the user sees when every row is
        // refused.
        var firstRefusal: TunnelPlan.Refused? = null
        var split: PlanSplit? = null
        val rows = plan.rows.withIndex().filter { (index, row) ->
            val n = index + 1
            val head = "$word server=$serverID row $n/${plan.rows.size} ${rowWord(row)}"
            when (val prepared = TunnelPlan.prepareRow(
                server, row, sdkInt, lan, wgPrivateKey,
                asked = routing.asked,
                russian = routing.russian,
            )) {
                is TunnelPlan.Ready -> {
                    // The split comes from the first ready row alone; later rows are assumed not
                    // to change it.
                    if (split == null) split = prepared.plan.split
                    Journal.say(
                        "ValsaLiaTunnel",
                        "$word server=$serverID plan: row=$n/${plan.rows.size}" +
                            " lan_bypass=${prepared.plan.lanBypass}" +
                            " routes add=${prepared.plan.routes.add.size}" +
                            " exclude=${prepared.plan.routes.exclude.size}" +
                            " dns=${prepared.plan.dns.size}" +
                            " engine=${prepared.engine.word}" +
                            " family=${prepared.family}" +
                            " transport=$transport",
                    )
                    true
                }
                is TunnelPlan.Refused -> {
                    Journal.say(
                        "ValsaLiaTunnel",
                        "$head refused: ${prepared.code}${prepared.detail?.let { " ($it)" } ?: ""}",
                    )
                    if (firstRefusal == null) firstRefusal = prepared
                    false
                }
            }
        }.map { it.value }

        if (rows.isEmpty()) {
            failConnect(
                firstRefusal?.text ?: "This node offers nothing this app can use.",
                serverID,
                FleetAiWalk.EndKind.Refused.word,
            )
            return
        }
        var fleet = plan.copy(rows = rows)
        Journal.say(
            "ValsaLiaTunnel",
            "$word server=$serverID ladder: ${rows.joinToString(" \u2192 ") { rowWord(it) }}" +
                " green=${green?.sorted()?.joinToString(",") ?: "none"}" +
                " families=${fleet.families.joinToString(",")}" +
                " memory=${if (planned.own) "own" else "none"}",
        )

        // A start the user did not press keeps dialling when the node refuses the intent.
        val kept = redial || systemStart || automatic || routingChange
        // Each family's connect intent is asked in parallel, and runCatching turns a failure into
        // a value so one family's error does not cancel the others; coroutineScope returns only
        // after every answer is in.
        val answers = coroutineScope {
            fleet.families.map { family ->
                async { family to runCatching { connectIntent(fleet, family, serverID) } }
            }.awaitAll()
        }

        // A set, so a family named twice is dropped once, and insertion order keeps the log order
        // stable.
        val unavailable = LinkedHashSet<String>()
        for ((family, answer) in answers) {
            when (ConnectIntentGate.verdict(answer, kept)) {
                ConnectIntentGate.Verdict.Proceed -> {
                    answer.exceptionOrNull()?.let { e ->
                        Journal.say(
                            "ValsaLiaTunnel",
                            "$word server=$serverID: connect-intent failed (${intentWord(e)}); dialling anyway (family=$family)",
                        )
                    }
                }
                ConnectIntentGate.Verdict.DialAgainstRefusal -> {
                    Journal.say(
                        "ValsaLiaTunnel",
                        "$word server=$serverID: connect-intent NodeUnavailable (family=$family); " +
                            (if (!redial && !routingChange) "a start nobody pressed" else "the session is kept") +
                            ", dialling anyway",
                    )
                }
                ConnectIntentGate.Verdict.NodeUnavailable -> {
                    Journal.say(
                        "ValsaLiaTunnel",
                        "$word server=$serverID: connect-intent NodeUnavailable (family=$family) \u2014 its rows are left out",
                    )
                    unavailable.add(family)
                }
                // A stale list ends the whole connect at once, even if other families already
                // passed; later families are not examined.
                ConnectIntentGate.Verdict.StaleList -> {
                    Journal.say(
                        "ValsaLiaTunnel",
                        "$word server=$serverID: connect-intent StaleList (family=$family)",
                    )
                    failConnect(
                        "This server is no longer available to this device. Refresh the list.",
                        serverID,
                        FleetAiWalk.EndKind.Refused.word,
                    )
                    return
                }
            }
        }

        // Families are dropped only after every verdict is read; if each family was unavailable,
        // no rows remain and the connect fails below.
        fleet = fleet.dropping(unavailable)
        if (fleet.rows.isEmpty()) {
            failConnect(
                "This server is unavailable right now. Try another one.",
                serverID,
                FleetAiWalk.EndKind.Refused.word,
            )
            return
        }
        // Precedence matters: a redial started by the system is still reported as a redial.
        val why = when {
            redial -> "a redial"
            systemStart -> "the system's always-on start"
            automatic -> "a start nobody pressed (a boot's, an update's or the app's own)"
            else -> "a press"
        }
        val (measured, unmeasuredWhy) = measuredOf(fleet, split)
        val run = FleetRun(
            serverID,
            server,
            TunnelPlan.placeOf(server),
            server.name,
            Where(server.country ?: "", server.countryCode ?: ""),
            lan,
            routing,
            systemStart,
            routingChange,
            alwaysBefore,
            word,
        )
        walk(run, fleet, why, measured, unmeasuredWhy)
    }

    private fun measuredOf(plan: FleetPlan, split: PlanSplit?): Pair<Boolean, String> {
        // With a null split the run counts as measured.
        if (split?.effective == RussianRouting.OnlyRussia) {
            return false to "Russia alone rides the tunnel and the witness is outside the list"
        }
        return true to ""
    }
}
