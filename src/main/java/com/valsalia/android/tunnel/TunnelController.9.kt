package com.valsalia.android.tunnel

import com.valsalia.android.journal.Journal
import com.valsalia.core.logic.ConnectIntentGate
import com.valsalia.core.logic.FleetPlan
import com.valsalia.core.models.Server
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class TunnelController(
    private val sdkInt: Int,
    private val wgPrivateKey: () -> ByteArray,
) {

    @Volatile
    private var ai: AiSession? = null

    @Volatile
    private var live: Live? = null

    private var published: TunnelState? = null

    /** Walk names compare without regard to case. */
    private fun sameWalk(a: String?, b: String?): Boolean =
        a?.uppercase() == b?.uppercase()

    private suspend fun redialAi(walking: AiSession, command: Command.Connect) {
        Journal.say(
            "ValsaLiaTunnel",
            "${label(command)}: the session of ${walking.what} is dialled again — its request, its node first" +
                (if (command.routingChanged) " (the routing mode changed)" else ""),
        )
        runConnectAI(
            Command.ConnectAI(
                walking.country,
                command.asn ?: walking.walk.asn,
                command.systemStart,
                command.automatic,
            ),
            walking,
            command.routingChanged,
        )
    }

    /**
     * Carries out the walk's acts one after another until one of them ends the turn; the session
     * counts as in flight for the whole time.
     */
    suspend fun carryOut(session: AiSession, first: FleetAiWalk.Act) {
        // The flag stays set across every act, including the suspending asks and raises, and the
        // finally block clears it on return, exception or cancellation.
        session.inFlight = true
        try {
            var act = first
            while (true) {
                writeNotes(session)
                act = when (act) {
                    FleetAiWalk.Act.Wait, FleetAiWalk.Act.Stay -> return
                    FleetAiWalk.Act.AskAgain -> {
                        askTheOperatorAgain(session)
                        return
                    }
                    is FleetAiWalk.Act.End -> {
                        endAi(session, act)
                        return
                    }
                    is FleetAiWalk.Act.Begin -> {
                        session.moving = act.plan
                        // The state is published only when it differs from the last one published,
                        // so repeated plans publish nothing.
                        movingState(session, act.plan).takeIf { it != published }?.let { publish(it) }
                        // The deadline is armed only until a node has stood; later moves run
                        // without a new one.
                        if (!session.stood) {
                            val name = AiHands(session).listed(act.plan.serverID)?.name
                                ?: "node ${act.plan.serverID}"
                            armTheDeadline(name, TunnelTarget.Fleet(act.plan.serverID))
                        }
                        val answer = askTheDoors(act.plan, act.keeping)
                        // Another session took over while the doors were asked.
                        if (ai !== session) return
                        // Only the session that is still current reports the answer back to its
                        // walk.
                        session.walk.doorsAnswered(act.plan.serverID, answer)
                    }
                    is FleetAiWalk.Act.Raise -> {
                        session.moving = null
                        // A null answer ends the turn without telling the walk anything.
                        val answer = raiseTheNode(session, act.node, act.plan) ?: return
                        // A fatal error recorded during the raise fails the whole session before
                        // the walk is told of the outcome.
                        val fatal = session.fatal
                        if (fatal != null) {
                            failAi(session, fatal, TunnelPlan.placeOf(act.node))
                            return
                        }
                        if (answer is FleetDriver.StartAnswer.Stands) {
                            session.stood = true
                        } else {
                            releaseTheLeftEngine(session, "no row came up")
                        }
                        session.walk.raised(
                            act.node.id,
                            answer is FleetDriver.StartAnswer.Stands,
                            (answer as? FleetDriver.StartAnswer.Failed)?.why,
                        )
                    }
                }
            }
        } finally {
            session.inFlight = false
        }
    }

    private suspend fun askTheDoors(plan: FleetPlan, keeping: Boolean): FleetAiWalk.DoorsAnswer {
        val answers = coroutineScope {
            plan.families.map { family ->
                async { family to runCatching { askConnectIntent(plan.serverID, family) } }
            }.awaitAll()
        }
        // Keeps the order in which families were asked and drops duplicates; an empty set means no
        // family is left out.
        val leftOut = LinkedHashSet<String>()
        val notes = ArrayList<String>()
        for ((family, result) in answers) {
            when (ConnectIntentGate.verdict(result, keeping)) {
                ConnectIntentGate.Verdict.Proceed -> {
                    val failed = result.exceptionOrNull()?.let { " (the ask failed: ${intentWord(it)})" } ?: ""
                    notes.add("connect-intent ($family) by the extension: node ${plan.serverID} — dialling$failed")
                }
                ConnectIntentGate.Verdict.DialAgainstRefusal -> {
                    notes.add(
                        "connect-intent ($family) by the extension: node ${plan.serverID}" +
                            " is unavailable — the session is kept, dialled anyway",
                    )
                }
                ConnectIntentGate.Verdict.NodeUnavailable -> {
                    notes.add(
                        "connect-intent ($family) by the extension: node ${plan.serverID}" +
                            " is unavailable — its rows are left out",
                    )
                    leftOut.add(family)
                }
                ConnectIntentGate.Verdict.StaleList -> {
                    notes.add(
                        "connect-intent by the extension: node ${plan.serverID}" +
                            " is gone from this device's list — passed over",
                    )
                    // A stale list ends the ask at once: verdicts for the remaining families are
                    // dropped and a null left-out set is returned, while the notes gathered so far
                    // are kept.
                    return FleetAiWalk.DoorsAnswer(null, notes)
                }
            }
        }
        return FleetAiWalk.DoorsAnswer(leftOut, notes)
    }

    private suspend fun raiseTheNode(
        session: AiSession,
        node: Server,
        plan: FleetPlan,
    ): FleetDriver.StartAnswer? {
        // The split of the first row that can be prepared.
        var split: PlanSplit? = null
        // Only the first row that prepares as Ready gives the split; if none does, split stays
        // null.
        for (row in plan.rows) {
            val prepared = TunnelPlan.prepareRow(
                node,
                row,
                sdkInt,
                session.lan,
                wgPrivateKey,
                asked = session.routing.asked,
                russian = session.routing.russian,
            )
            if (prepared is TunnelPlan.Ready) {
                split = prepared.plan.split
                break
            }
        }
        val (measured, measuredWhy) = measuredOf(plan, split)
        Journal.say(
            "ValsaLiaTunnel",
            "connect AI server=${node.id} ladder: " +
                plan.rows.joinToString(" → ") { it.toString() } +
                " families=" + plan.families.joinToString(","),
        )
        // A session that has already stood counts as moving on, even when it was started by a
        // press.
        val why = when {
            session.stood -> "moving on"
            !session.systemStart && !session.automatic -> "a press"
            else -> "raised by the system"
        }
        val origin = "connect AI"
        val run = FleetRun(
            node.id,
            node,
            TunnelPlan.placeOf(node),
            node.name,
            Where(node.country ?: "", node.countryCode ?: ""),
            session.lan,
            session.routing,
            session.systemStart,
            false,
            session.alwaysBefore || live?.alwaysOn == true,
            origin,
            session,
        )
        val answer = walk(run, plan, why, measured, measuredWhy)
        // The run's fatal error is copied onto the session, where carryOut checks it after this
        // returns.
        run.fatal?.let { session.fatal = it }
        return answer
    }
}
