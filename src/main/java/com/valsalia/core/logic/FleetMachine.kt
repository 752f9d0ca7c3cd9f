package com.valsalia.core.logic

/**
 * The fleet's decisions, with nothing touching the device.
 *
 * The machine keeps whatever moving state it needs between calls in [State].
 * The device work — raising an engine, renewing its port, reading the
 * watchdog, reading the network — happens elsewhere; the machine hands back
 * an [Act] and is fed the answer.
 *
 * While the network is away there is no path to go down a row about: a
 * network that reports down holds the fleet where it is, and only a network
 * that reports back up resumes it.
 */
object FleetMachine {

    /** What the machine can ask the phone to do next. */
    sealed interface Act {
        /** Raise row [row]. */
        data class Raise(val row: FleetAttemptTable.Row) : Act

        /** Move the engine that is up onto a new local port. */
        data object RenewPort : Act

        /** Read the watchdog once and feed back [watched]. */
        data object Check : Act

        /** Report which row is being tried and why. */
        data class Say(val line: String) : Act

        /** Give up, with [face] to show. */
        data class Fail(val face: String) : Act
    }

    sealed interface Phase {
        data object Idle : Phase

        /** Row [row] is coming up. */
        data class Raising(val row: Int) : Phase

        /** Row [row] is up; the watchdog is about to be read. */
        data class Judging(val row: Int) : Phase

        /** Row [row] carries traffic. */
        data class Connected(val row: Int) : Phase

        /**
         * The network is away. The fleet is holding row [row] until the
         * network reports back up. [resume] is how far along it was when the
         * network went away.
         */
        data class WaitingForNetwork(val row: Int, val resume: Resume) : Phase

        /** No row connected, or there was none to try. */
        data class Failed(val face: String) : Phase
    }

    /**
     * Where a fleet was when the network left it.
     *
     * [Check] — the engine was up and being watched. When the network is
     * back, the row is checked again, or raised afresh if it is raised afresh
     * on a new road.
     *
     * [Raise] — the engine was still coming up. When the network is back,
     * the row is raised again.
     */
    enum class Resume { Check, Raise }

    /** Whether the fleet is up on a row whose protocol takes new ports. */
    internal fun upOnARowThatTakesNewPorts(s: State): Boolean {
        val p = s.phase
        // Raising, WaitingForNetwork, Idle and Failed all count as not up, even if a row was up
        // before the network left.
        val row = when (p) {
            is Phase.Judging -> p.row
            is Phase.Connected -> p.row
            else -> return false
        }
        return takesNewPorts(s.table[row])
    }

    internal fun takesNewPorts(row: FleetAttemptTable.Row): Boolean =
        FleetAttemptTable.isAmneziaFamily(row.protocolName)

    /**
     * Whether a row is raised again when the road under it moves: every row
     * except those whose protocol takes new ports.
     */
    internal fun raisedAfreshOnANewRoad(row: FleetAttemptTable.Row): Boolean =
        !takesNewPorts(row)

    /**
     * The road under a judged or connected row moved. A row that is raised
     * afresh on a new road is raised again; any other row is left as it is.
     */
    fun roadMoved(s: State, why: String): List<Act> {
        val row = when (val p = s.phase) {
            is Phase.Judging -> p.row
            is Phase.Connected -> p.row
            else -> return emptyList()
        }
        // A row whose protocol takes new ports returns no acts here, and neither attempt nor phase
        // changes.
        if (!raisedAfreshOnANewRoad(s.table[row])) return emptyList()
        s.attempt += 1
        return raiseAfresh(s, row, why)
    }

    /** Raise [row] again, keeping whether the fleet had carried before. */
    private fun raiseAfresh(s: State, row: Int, why: String): List<Act> {
        // take clears carried, so it is saved and put back. Otherwise a row that had carried and
        // dies after being raised afresh would walk on through next instead of restarting the
        // table from the top.
        val answer = s.carried
        val raise = take(s, row, "$why — raised afresh")
        s.carried = answer
        return raise
    }

    /** Clear the machine and stand the fleet up against [table] for [node]. */
    fun start(s: State, table: List<FleetAttemptTable.Row>, node: String, why: String): List<Act> {
        // Reset comes first so a previous fleet's phase, attempt count and carried flag cannot
        // leak into this one. An empty table fails at once without raising anything.
        s.reset()
        s.table = table
        s.node = node
        if (table.isEmpty()) {
            val face = "No way into $node is known to work on this network."
            s.phase = Phase.Failed(face)
            return listOf(Act.Say("fleet: failed · no green way into $node on this network"), Act.Fail(face))
        }
        // Attempt starts at 1 so the first Say and the take both read "#1". Every later take
        // through next, reconnect or a fresh raise increments it first.
        s.attempt = 1
        return listOf(Act.Say("fleet: connecting #1 · $why")) + take(s, 0, "the first row")
    }

    /**
     * The engine came up. [ok] false is an engine that would not be raised:
     * the row is dead and the next one is taken.
     */
    fun raised(s: State, ok: Boolean, why: String?): List<Act> {
        val p = s.phase
        if (p is Phase.WaitingForNetwork && p.resume == Resume.Raise) {
            // The network left mid-raise. If the engine came up anyway, it is
            // checked rather than raised again once the network is back.
            if (ok) s.phase = Phase.WaitingForNetwork(p.row, Resume.Check)
            // A failed raise keeps Resume.Raise, so the row is raised again once the network is
            // back.
            return emptyList()
        }
        // Replies that arrive in any other phase, such as after a stop, a reconnect or a failure,
        // are dropped.
        if (p !is Phase.Raising) return emptyList()
        return if (ok) {
            s.phase = Phase.Judging(p.row)
            emptyList()
        } else {
            next(s, p.row, why ?: "the engine would not come up")
        }
    }

    /**
     * A watch just finished. [carries] is the watchdog's reply on the row
     * being judged.
     */
    fun watched(s: State, carries: Boolean, why: String): List<Act> {
        val p = s.phase
        return if (p is Phase.Judging) {
            if (carries) {
                s.phase = Phase.Connected(p.row)
                s.carried = true
                listOf(Act.Say("fleet: connected · row ${p.row + 1} ${s.table[p.row].protocolName}"))
            } else if (s.carried) {
                // It carried and is now dead, so the table is walked again
                // from the top, not pinned to the row that died.
                reconnect(s, why)
            } else {
                next(s, p.row, why)
            }
        } else if (p is Phase.Connected) {
            // A connected row that still carries yields no acts. One that stops carrying restarts
            // the table under reconnect.
            if (carries) emptyList() else reconnect(s, why)
        } else {
            emptyList()
        }
    }

    /**
     * The underlying network changed. [up] false holds the fleet where it is,
     * remembering whether the row was still coming up. [up] true resumes the
     * fleet along the track it left.
     */
    fun road(s: State, up: Boolean, why: String): List<Act> {
        val p = s.phase
        if (!up && p is Phase.Judging) {
            s.phase = Phase.WaitingForNetwork(p.row, Resume.Check)
            return listOf(Act.Say("fleet: waiting for network · $why"))
        }
        if (!up && p is Phase.Connected) {
            s.phase = Phase.WaitingForNetwork(p.row, Resume.Check)
            return listOf(Act.Say("fleet: waiting for network · $why"))
        }
        if (!up && p is Phase.Raising) {
            s.phase = Phase.WaitingForNetwork(p.row, Resume.Raise)
            return listOf(Act.Say("fleet: waiting for network · $why"))
        }
        if (up && p is Phase.WaitingForNetwork && p.resume == Resume.Check) {
            // The road is back. A row that is raised afresh on a new road is
            // raised again.
            if (raisedAfreshOnANewRoad(s.table[p.row])) {
                s.attempt += 1
                return raiseAfresh(s, p.row, why)
            }
            // The engine was already up: check it again.
            s.phase = Phase.Judging(p.row)
            return listOf(Act.Check)
        }
        if (up && p is Phase.WaitingForNetwork && p.resume == Resume.Raise) {
            // Started again, under a fresh attempt.
            s.attempt += 1
            // Kept across take for the same reason as in raiseAfresh.
            val answer = s.carried
            val raise = take(s, p.row, "the road is back")
            s.carried = answer
            return raise
        }
        // A down while idle, failed or already waiting changes nothing, so a second down keeps the
        // first resume point. An up outside waiting is ignored.
        return emptyList()
    }

    /** The fleet was let go: back to idle. */
    fun stopped(s: State, why: String): List<Act> {
        s.phase = Phase.Idle
        return listOf(Act.Say("fleet: idle · $why"))
    }

    private fun reconnect(s: State, why: String): List<Act> {
        s.attempt += 1
        // This always restarts at row 0, so rows before the dead one get another chance.
        return listOf(Act.Say("fleet: reconnecting #${s.attempt} · $why")) +
            take(s, 0, "the first row")
    }

    /**
     * Move past a row that did not carry. Ends the fleet when the table is
     * spent.
     */
    private fun next(s: State, after: Int, why: String): List<Act> {
        // For example, with 3 rows, after = 2 gives i = 3: the table is spent and the fleet fails
        // without incrementing attempt.
        val i = after + 1
        return if (i >= s.table.size) {
            val face = "${s.node} is not answering. Pick another node."
            s.phase = Phase.Failed(face)
            listOf(Act.Say("fleet: failed · every green way into ${s.node} was silent — $why"), Act.Fail(face))
        } else {
            s.attempt += 1
            take(s, i, why)
        }
    }

    private fun take(s: State, i: Int, why: String): List<Act> {
        val r = s.table[i]
        // For example, attempt 3 on index 1 of a 4-row table reads "attempt #3 · row 2/4".
        val say = "fleet: attempt #${s.attempt} · row ${i + 1}/${s.table.size} ${r.protocolName} ${r.endpoint}"

        // A row on a new local port with the same protocol and endpoint as the
        // row the fleet is up on is not raised: the engine's port is renewed
        // and the row is checked.
        val mine = when (val p = s.phase) {
            is Phase.Judging -> p.row
            is Phase.Connected -> p.row
            else -> null
        }
        // This must be checked before phase is overwritten below, because mine reads the row the
        // fleet is up on now. Only Judging or Connected count; from any other phase the row is
        // raised normally.
        if (r.newLocalPort && mine != null &&
            s.table[mine].protocolName == r.protocolName &&
            s.table[mine].endpoint == r.endpoint
        ) {
            // Phase moves to row i even though the engine stays the same. A failed check then
            // moves on from i, not from the old row.
            s.phase = Phase.Judging(i)
            s.carried = false
            return listOf(Act.Say("$say · a new local port — $why"), Act.RenewPort, Act.Check)
        }

        s.phase = Phase.Raising(i)
        s.carried = false
        return listOf(Act.Say("$say · $why"), Act.Raise(r))
    }

    class State {
        var phase: Phase = Phase.Idle
            /**
             * Only this module sets phase. Other callers can only read it.
             */
            internal set
        internal var table: List<FleetAttemptTable.Row> = emptyList()
        internal var node: String = ""
        internal var attempt: Int = 0
        internal var carried: Boolean = false

        internal fun reset() {
            phase = Phase.Idle
            table = emptyList()
            node = ""
            attempt = 0
            carried = false
        }
    }
}
