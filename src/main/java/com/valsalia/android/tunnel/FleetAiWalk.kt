package com.valsalia.android.tunnel

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.FleetPlan
import com.valsalia.core.logic.FleetSweepSchedule
import com.valsalia.core.logic.FleetTable
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.Server

/**
 * One automated fleet session. It walks the node table built for the detected network: it asks
 * a node's doors ([Act.Begin]), raises the tunnel on the node the answer leaves open ([Act.Raise]),
 * holds a standing node in the area ([Act.Stay]) and records what each node ended in, until no
 * plan is left and the session ends ([Act.End]).
 */
class FleetAiWalk(
    val country: String?,
    val routing: RussianRouting,
    asn: Long?,
    val transport: TransportChoice,
    private val hands: Hands,
) {
    /** What the session does to the wide world. */
    interface Hands {
        /** The line into the log. Every act of the walk is spoken. */
        fun say(line: String)

        /**
         * True makes an empty table or an unplanned node in the area count as refused rather than
         * unknown.
         */
        fun listSpeaks(asn: Long?): Boolean

        /** The node as the list holds it right now, or null when it is no longer listed. */
        fun listed(id: Long): Server?

        /** Builds the node table for [asn] and [transport]. */
        fun buildTheTable(
            asn: Long?,
            transport: TransportChoice,
        ): FleetTable
    }

    // -------------------------------------------- the session's replies and their ends

    /** What the session tells its holder to do next. */
    sealed interface Act {
        /** A tunnel is standing in the area — keep it as it stands. */
        data object Stay : Act

        /** Raise the tunnel on this node with this plan. */
        data class Raise(
            val node: Server,
            val plan: FleetPlan,
        ) : Act

        /** Ask the doors of the plan's node; the answer comes back through [doorsAnswered]. */
        data class Begin(
            val plan: FleetPlan,
            val keeping: Boolean,
        ) : Act

        /** The session ended, worded by [kind], with [face] to show. */
        data class End(
            val kind: EndKind,
            val face: String,
        ) : Act

        /** The operator's answer built an empty table — ask again. */
        data object AskAgain : Act

        /** Nothing to do now. */
        data object Wait : Act
    }

    /** How the session's ending is worded in the log. */
    enum class EndKind(
        val word: String,
    ) {
        Refused("refused"),
        WalkedOut("walkedOut"),
        NetworkUnknown("networkUnknown"),
        Failed("failed"),
        GaveUp("gaveUp"),
    }

    /** What one node ended in for this network. */
    enum class Result {
        Refused,
        Admitted,
        Unknown,
        Absent,
    }

    /** How the held tunnel stands. */
    enum class Health {
        Raising,
        Standing,
        Failed,
    }

    // -------------------------------------------- record

    /** The phases of one session. */
    private enum class Phase {
        /** Waiting for the operator's answer before the table is built. */
        AwaitingOperator,

        /** Not yet holding a standing node. */
        Starting,

        /** A standing node in the area is held. */
        Running,
    }

    /** Set once the session has ended; later acts are ignored. */
    private var over = false

    /** The live table — null until the walk has opened one. */
    internal var table: FleetTable? = null

    /** The node the tunnel was last raised on. */
    var here: Server? = null
        private set
    var health: Health = Health.Raising
        private set
    var asn: Long? = asn
        private set

    private val record = mutableMapOf<Long, Result>()
    /**
     * A read-only view of the live record, so it changes as the walk goes on.
     */
    val walked: Map<Long, Result> get() = record
    val lastFace: String? get() = _lastFace
    private var _lastFace: String? = null

    var move: Move? = null
        private set

    /**
     * False once the session has ended, even if the phase is still awaiting.
     */
    val waiting: Boolean get() = phase == Phase.AwaitingOperator && !over
    val ended: Boolean get() = over

    // -------------------------------------------- the engine

    /** The keeping of the first ask after opening; spent by that ask. */
    private var keepFirst = false

    /** The keeping to open with once the operator answers. */
    private var keepFirstOnOpen = false
    /**
     * When set, a null operator answer builds a table without an asn instead of opening on null.
     */
    private var holdsOnNone = false
    private var phase: Phase = Phase.Starting

    fun open(keepFirst: Boolean): Act {
        if (over) return Act.Wait
        val built = hands.buildTheTable(asn, transport)
        return opened(built, keepFirst)
    }

    private fun opened(
        built: FleetTable,
        keepFirst: Boolean,
    ): Act {
        // An empty table ends the session at once; listSpeaks picks Refused over NetworkUnknown.
        if (built.rows.isEmpty()) {
            return end(
                if (hands.listSpeaks(asn)) {
                    EndKind.Refused
                } else {
                    EndKind.NetworkUnknown
                },
                "No node is known to carry on this network yet.",
            )
        }
        table = built
        hands.say(tableLine(built, country, null))
        this.keepFirst = keepFirst
        return converge()
    }

    /** Holds a standing node in the area, else asks the doors of the next listed node, else ends the session. */
    fun converge(): Act {
        // One move at a time: while an ask or raise is pending, nothing new is started.
        if (over || move != null) return Act.Wait
        if (phase == Phase.AwaitingOperator) return Act.Wait
        // A standing node in the area is held.
        here?.let { standing ->
            if (health == Health.Standing && inArea(standing)) {
                // Running is what lets a new network keep the held node's record.
                phase = Phase.Running
                return Act.Stay
            }
        }
        val table = table ?: return end(EndKind.Refused, "No node is known to carry on this network yet.")
        val here = here?.id
        // Each node that is no longer listed is recorded as absent before the next pass, so it
        // joins the keys handed to nextPlan and the loop moves on.
        while (true) {
            val plan = table.nextPlan(here, record.keys)
                ?: break
            // Nodes gone from the list are recorded as absent and passed over.
            val server = hands.listed(plan.serverID)
            if (server != null) return begin(plan, null)
            hands.say("fleet: node ${plan.serverID} — no longer on this device's list — passed over")
            record[plan.serverID] = Result.Absent
        }
        // Unknown outranks the rest: one node left unknown ends the session as NetworkUnknown even
        // when others were refused or admitted.
        return if (record.values.contains(Result.Unknown)) {
            end(EndKind.NetworkUnknown, "No node is known to carry on this network yet.")
        } else {
            end(
                EndKind.WalkedOut,
                if (record.values.contains(Result.Admitted)) {
                    "No node is known to carry on this network yet."
                } else {
                    "Central holds no node open for this device right now."
                },
            )
        }
    }

    /** Whether [here] lies in the walk's area under [routing] and [country]. */
    fun inArea(here: Server): Boolean = FleetTable.walks(here, routing, country)

    private fun begin(
        plan: FleetPlan,
        keeping: Boolean?,
    ): Act {
        // Only the first ask after opening takes keepFirst, which is cleared here; a re-ask passes
        // the keeping it was first asked with.
        val ask = keeping ?: keepFirst
        keepFirst = false
        move = Move.Doors(plan, ask)
        return Act.Begin(plan, ask)
    }

    /**
     * What the doors of [node] answered. [DoorsAnswer.said] is spoken first; [DoorsAnswer.refused]
     * null passes the node over, otherwise the plan is narrowed under what was refused.
     */
    fun doorsAnswered(
        node: Long,
        answer: DoorsAnswer,
    ): Act {
        if (over) {
            hands.say("connect-intent by the extension: the session ended while node $node's doors were asked — nothing of the answers is acted on")
            return Act.Wait
        }
        // The doors' lines are spoken even when the answer turns out stale below.
        for (l in answer.said) hands.say(l)
        val doors = move as? Move.Doors ?: return Act.Wait
        // An answer for another node, or one arriving while a raise is pending, is dropped without
        // touching the record.
        if (doors.plan.serverID != node) return Act.Wait
        here?.let { standing -> // a node already standing in the area is held
            if (health == Health.Standing && inArea(standing)) {
                // The ask is dropped; converge then answers Stay for the standing node.
                move = null
                return converge()
            }
        }
        val asked = doors.plan.serverID
        return when (val replan = replan(doors.plan, answer.refused)) {
            is Replan.Plan -> {
                raise(replan.server, replan.plan)
            }

            is Replan.Ask -> {
                move = null
                begin(replan.plan, doors.keeping)
            }

            Replan.Absent -> {
                hands.say("fleet: node $asked — no longer on this device's list — passed over")
                walkedOn(asked, Result.Absent)
            }

            Replan.NoCandidate -> {
                hands.say("fleet: node $asked — no candidate under what the session holds now")
                move = null
                converge()
            }

            is Replan.Refused -> {
                hands.say("fleet: node $asked — ${replan.why} — passed over")
                walkedOn(asked, Result.Refused)
            }

            is Replan.Unknown -> {
                hands.say("fleet: node $asked — nothing is known of this network to prove a way in — passed over for now")
                walkedOn(asked, Result.Unknown)
            }
        }
    }

    /**
     * Decides what follows the doors' answer for [asked]: [refused] null refuses the node, otherwise
     * the table narrows the plan with [FleetTable.planAfterTheAsk].
     */
    private fun replan(
        asked: FleetPlan,
        refused: Set<String>?,
    ): Replan {
        // A null refused set passes the node over as refused, before the list or the table is
        // consulted.
        if (refused == null) {
            return Replan.Refused("The server is unavailable. Pick another.", "gone from this device's list")
        }
        val server = hands.listed(asked.serverID)
        val listSpeaks = hands.listSpeaks(asn)
        if (server == null) return Replan.Absent
        val table = this.table ?: return Replan.NoCandidate
        // The node has no plan in the current table, e.g. after a rebuild. Outside the area it is
        // left unrecorded; inside, listSpeaks decides between refused and unknown.
        val still = table.plans().firstOrNull { it.serverID == asked.serverID } ?: return if (!inArea(server)) Replan.NoCandidate else if (listSpeaks) Replan.Refused("No node is known to carry on this network yet.", "no way in is proven on this network") else Replan.Unknown("No node is known to carry on this network yet.")
        // A null from planAfterTheAsk means the doors are asked again, with the node's plan as the
        // current table holds it.
        return when (val next = table.planAfterTheAsk(asked, refused)) {
            null -> {
                Replan.Ask(still)
            }

            else -> {
                // A narrowed plan with no rows means every door was refused.
                if (next.rows.isEmpty()) {
                    Replan.Refused("Central holds no node open for this device right now.", "Central holds no door of it open")
                } else {
                    Replan.Plan(server, next)
                }
            }
        }
    }

    private fun walkedOn(
        node: Long,
        result: Result,
    ): Act {
        record[node] = result
        move = null
        return converge()
    }

    private fun raise(
        node: Server,
        plan: FleetPlan,
    ): Act {
        if (plan.rows.isEmpty()) return Act.Wait
        here = node
        health = Health.Raising
        // The node is recorded as admitted when the raise starts, not when it stands, so a raise
        // that fails still counts as admitted in the record and in the ending's wording.
        record[node.id] = Result.Admitted
        move = Move.Raise(node.id)
        hands.say("fleet: moving to ${node.name}")
        return Act.Raise(node, plan)
    }

    /** The raise of [node] finished: [stands] its outcome, [face] what to show when it did not stand. */
    fun raised(
        node: Long,
        stands: Boolean,
        face: String?,
    ): Act {
        if (over) return Act.Wait
        // A raise that is not the pending one is ignored.
        val raise = move as? Move.Raise ?: return Act.Wait
        if (raise.node != node) return Act.Wait
        move = null
        if (stands) {
            health = Health.Standing
        } else {
            // Failed health means converge no longer holds this node and walks on to the next
            // plan.
            health = Health.Failed
            _lastFace = face
            hands.say("fleet: ${here?.name ?: "the node"} came up on no row — $face")
        }
        return converge()
    }

    /** The running tunnel failed with [face]. */
    fun rowsFailed(face: String): Act {
        // No move check here: while an ask or raise is pending, converge answers Wait.
        if (over) return Act.Wait
        health = Health.Failed
        _lastFace = face
        hands.say("fleet: ${here?.name ?: "the node"} failed — $face")
        return converge()
    }

    /** Holds the walk until the operator answers; the asn is forgotten until then. */
    fun await(
        keepFirst: Boolean,
        holdsOnNone: Boolean = false,
    ) {
        if (over) return
        phase = Phase.AwaitingOperator
        // With the asn null, no sweep pass matches it until the operator answers.
        asn = null
        keepFirstOnOpen = keepFirst
        this.holdsOnNone = holdsOnNone
    }

    /**
     * The operator answered with [asn]. While awaiting, the walk opens on it; later, a new asn or
     * a landed list ([listLanded]) rebuilds the table.
     */
    fun operatorCame(
        asn: Long?,
        listLanded: Boolean,
    ): Act {
        if (over) return Act.Wait
        if (phase == Phase.AwaitingOperator) {
            // With holdsOnNone, a null answer builds the table without an asn; an empty one keeps
            // the walk awaiting and asks again.
            if (asn == null && holdsOnNone) {
                val retabled = hands.buildTheTable(null, transport)
                if (retabled.rows.isEmpty()) return Act.AskAgain
                this.phase = Phase.Starting
                this.asn = null
                return opened(retabled, keepFirstOnOpen)
            }
            phase = Phase.Starting
            this.asn = asn
            // open builds the table for this asn; an empty table ends the session.
            return open(keepFirstOnOpen)
        }
        return asn?.let { answered ->
            val changed = this.asn == null || answered != this.asn
            this.asn = answered
            if (!changed && !listLanded) return Act.Wait
            // No table means the walk never opened, so there is nothing to rebuild.
            if (table == null) return Act.Wait
            if (changed) {
                // A new network forgets the record, except the held node while it runs.
                val held = here?.id?.let { record[it] }
                val keep = held?.let { here?.let { it.id to held } }
                record.clear()
                // The held node keeps its result only while Running; otherwise a new network
                // starts from an empty record.
                if (phase == Phase.Running && health == Health.Standing && keep != null) record[keep.first] = keep.second
            } else if (hands.listSpeaks(answered)) {
                // The list now speaks for this network — the unknown nodes are walked again.
                record.entries.removeAll { it.value == Result.Unknown }
            }
            val built = hands.buildTheTable(answered, transport)
            table = built
            hands.say(tableLine(built, country, "the operator answered"))
            converge()
        } ?: Act.Wait
    }

    /** A sweep pass settled — for the current asn the table is rebuilt from it. */
    fun passEnded(end: FleetSweepSchedule.PassEnd): Act {
        // A pass that never started or measured nothing leaves the table as it is.
        if (end.startedAt == null || end.measuredNothing) return Act.Wait
        val started = end.asn ?: return Act.Wait
        // Only a pass over the session's current asn rebuilds; a session with a null asn never
        // matches.
        if (over || asn != started) return Act.Wait
        if (table == null) return Act.Wait
        val built = hands.buildTheTable(started, transport)
        table = built
        hands.say(tableLine(built, country, "a sweep pass settled"))
        return converge()
    }

    /** Ends the session without a word; later acts are ignored. */
    fun stop() {
        // Unlike end, nothing is logged and no End act is returned.
        over = true
        move = null
    }

    /** Ends the session as failed, with [face] to show. */
    fun failed(face: String): Act = if (over) Act.Wait else end(EndKind.Failed, face)

    private fun end(
        kind: EndKind,
        face: String,
    ): Act {
        // Setting over makes every later entry point return Wait.
        over = true
        move = null
        hands.say("fleet: the session ends ${kind.word} — $face")
        return Act.End(kind, face)
    }

    // -------------------------------------------- what the doors answer the session

    /** One node's doors' answer. */
    data class DoorsAnswer(
        /** What the doors refused, or null when the node is to be passed over. */
        val refused: Set<String>?,
        /** Lines to say in the log. */
        val said: List<String> = emptyList(),
    )

    // -------------------------------------------- what one node ended in, and the session's movement

    /** What [replan] decided facing a door's answer. */
    private sealed interface Replan {
        data class Plan(
            val server: Server,
            val plan: FleetPlan,
        ) : Replan

        data class Ask(
            val plan: FleetPlan,
        ) : Replan

        data object Absent : Replan

        data object NoCandidate : Replan

        data class Refused(
            val face: String,
            val why: String,
        ) : Replan

        data class Unknown(
            val face: String,
        ) : Replan
    }

    /** What the session is waiting on: a doors' answer or a raise. */
    sealed interface Move {
        data class Doors(
            val plan: FleetPlan,
            val keeping: Boolean,
        ) : Move

        data class Raise(
            val node: Long,
        ) : Move
    }

    companion object {
        const val UNAVAILABLE_FACE = "The server is unavailable. Pick another."
        private const val GONE_FROM_THE_LIST = "gone from this device's list"
        private const val NO_DOOR_OPEN = "Central holds no door of it open"
        private const val OFF_THE_LIST = "no longer on this device's list"
        private const val NO_WAY_IN_PROVEN = "no way in is proven on this network"

        /** The log line describing a table, with the reason it was built when there is one. */
        fun tableLine(
            table: FleetTable,
            country: String?,
            why: String?,
        ): String {
            // For example, 4 rows over 2 nodes with no asn, no country and no reason give "fleet:
            // table · 4 rows over 2 nodes · AS?".
            val asn = table.asn?.let { "AS$it" } ?: "AS?"
            val area = country?.let { " · the walk over $it" } ?: ""
            val cause = why?.let { " · $it" } ?: ""
            return "fleet: table · ${table.rows.size} rows over ${table.nodes.size} nodes · $asn$area$cause"
        }
    }
}
