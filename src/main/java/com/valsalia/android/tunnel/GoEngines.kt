package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.android.journal.Journal
import com.valsalia.core.config.XrayConfig
import com.valsalia.core.logic.RoutePolicy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Raises and stops the Go engines — an AmneziaWG device, xray, or an adopted
 * home node's device — one engine at a time.
 */
class GoEngines internal constructor(
    private val go: GoCalls,
    private val newInterface: (TunnelPlan) -> TunnelFd,
    private val wgDevice: (Boolean) -> Unit = {},
    private val xraySession: (Boolean) -> Unit = {},
    private val nowSec: () -> Long = { System.currentTimeMillis() / 1000L },
    /** Before a stop raises this number, while the running numbers still stand. */
    private val sessionEnding: (Long) -> Unit = {},
    /** Right after a start's tell: the recorder follows the new session. */
    private val sessionBegan: () -> Unit = {},
    /** Right before a stop's accounting: the recorder's half ends first. */
    private val sessionStopping: () -> Unit = {},
) : TunnelEngine, SessionTaps, MeasureTaps, RecordingEngine {

    /** The door xray's session opened — [NO_DOOR] when none stands. */
    private var doorHandle = NO_DOOR

    /** Raised at every session begin and at every stop. */
    @Volatile private var sessionNumber = 0L

    /** The running session's route policy. */
    private var sessionPolicy: RoutePolicy? = null

    /** The running session's road; a home node's device has none. */
    private var sessionRoad: String? = null

    /** The running session's routes. */
    private var sessionRoutes: SessionRoutes? = null

    /** The stopping bracket: a measure asking mid-stop gets none, not the ending session. */
    private var stopping = false

    /** protect() counters read at engine raise; their delta is logged at stop. */
    private var protectAtStart: LongArray? = null

    /** The single lock over every engine's handle and up-bit. */
    private val lock = Any()

    /** AmneziaWG's one device handle; [NO_DEVICE] when none stands. */
    @Volatile private var wgHandle = NO_DEVICE

    /** A home node's one device handle; [NO_DEVICE] when none stands. */
    @Volatile private var homeHandle = NO_DEVICE

    @Volatile private var xrayUp = false

    // A non-null answer from the Go side is only a note; protect() goes ahead either way.
    override fun protect() { if (go.protect(true) != null) Log.i(TAG, "setProtector returned a note") }

    override fun unprotect() { go.protect(false) }

    override fun establish(plan: TunnelPlan): TunnelFd = newInterface(plan)

    override fun start(engine: TunnelPlan.Engine, fd: TunnelFd): String? {
        val session =
            synchronized(lock) {
                if (homeHandle != NO_DEVICE) {
                    Log.w(TAG, "engine: ${engine.word} not started — a home node's device still runs (one engine at a time)")
                    return ERROR_ONE_AT_A_TIME
                }
                // One engine at a time.
                if (wgHandle != NO_DEVICE || xrayUp) {
                    Log.w(TAG, "engine: ${engine.word} not started — ${if (xrayUp) "xray" else "an AmneziaWG device"} still runs (one engine at a time)")
                    return ERROR_ONE_AT_A_TIME
                }
                // Read before the engine starts, so the delta at stop covers the whole session. A
                // refused start leaves the reading in place, and the next start replaces it.
                protectAtStart = go.protectCounts()
                // A door only ever opens under xray; AmneziaWG ignores it.
                when (engine) {
                    is TunnelPlan.Engine.Xray -> {
                        val recipe = engine.recipe
                        // The door opens first: the render takes its port.
                        var door = if (recipe.needsDoor) {
                            // This return leaves start itself, under the lock: no session begins,
                            // no listener is told and no recording follows.
                            openDoor(recipe) ?: return "the API Gateway door did not open"
                        } else null
                        val startError: String?
                        try {
                            // A render failure becomes null, so the door is closed on the same
                            // path as any other refusal.
                            val config = try { recipe.render(door?.port) } catch (e: XrayConfig.Failure) {
                                Log.i(TAG, "engine: xray's configuration did not render (${e.javaClass.simpleName})")
                                null
                            }
                            if (config == null) {
                                door?.let { closeDoor(it.handle) }
                                return ERROR_RENDER
                            }
                            startError = go.xrStart(config, fd.fd, engine.engine)
                        } catch (e: Throwable) {
                            door?.let { closeDoor(it.handle) }
                            throw e
                        }
                        if (startError != null) {
                            door?.let { closeDoor(it.handle) }
                            return startError
                        }
                        // The door handle is kept only once xrStart succeeded. On every failure
                        // path above, the door was closed instead.
                        doorHandle = door?.handle ?: NO_DOOR
                        xrayUp = true
                        beginSession(engine.policy, engine.road, engine.routes)
                        Log.i(TAG, "engine: xray up (traffic word=${engine.engine})")
                        Session.XRAY
                    }
                    is TunnelPlan.Engine.Awg -> {
                        // A negative handle is a refusal, so NO_DEVICE (-1) can never stand for a
                        // real device.
                        val handle = go.wgTurnOn(engine.uapi, fd.fd)
                        if (handle < 0) {
                            Log.i(TAG, "engine: wgTurnOn refused the configuration (handle=$handle)")
                            return ERROR_WG_TURN_ON
                        }
                        wgHandle = handle
                        beginSession(engine.policy, engine.road, engine.routes)
                        Log.i(TAG, "engine: AmneziaWG device up (handle=$handle)")
                        Session.DEVICE
                    }
                }
            }
        // Told outside the engine lock.
        tell(session, true)
        // Runs after the listener is told. A failure here is logged and the engine stays up.
        recordingFollows("engine raised")
        return null
    }

    override fun stop(): String? {
        // The stopping bracket covers the whole sequence — the recording's
        // half, the measurement end, then the engine stop. Cleared unconditionally.
        synchronized(lock) { stopping = true }
        try {
            // The order matters: the recording ends first, then the measurements are called off
            // while sessionNumber still names the ending session. Only then does stopEngine raise
            // it.
            recordingEnds()
            endMeasurements()
            return stopEngine()
        } finally {
            synchronized(lock) { stopping = false }
        }
    }

    /** The engine stop proper — xray never touches protect(). */
    private fun stopEngine(): String? {
        val session: Session?
        val result: String?
        val protectNote: String?
        synchronized(lock) {
            // The number rises even when nothing runs. Any measure still holding the old number no
            // longer matches after any stop.
            sessionNumber += 1
            sessionPolicy = null
            sessionRoad = null
            sessionRoutes = null
            // A home node's device is only turned off here. It gets no listener tell and no
            // protect() note, since its start took no protect reading.
            if (homeHandle != NO_DEVICE) {
                val handle = homeHandle
                homeHandle = NO_DEVICE
                Log.i(TAG, "engine: a home node's device down (handle=$handle)")
                go.wgTurnOff(handle)
                session = null
                result = null
                protectNote = null
            } else if (wgHandle == NO_DEVICE) {
                // Always clear xrayUp and close the door — even when xrStop is
                // refused, so later starts are not blocked by a stale xrayUp.
                val wasUp = xrayUp; xrayUp = false
                val door = doorHandle; doorHandle = NO_DOOR
                if (door != NO_DOOR) closeDoor(door)
                // xrStop runs whenever neither device handle stands, even if xray was not up. The
                // stop's result is then xrStop's answer.
                result = go.xrStop()
                // protectOver uses up the start reading, so only a stop of a running xray writes
                // the note.
                protectNote = if (wasUp) protectOver("xray") else null
                session = if (wasUp) Session.XRAY else null
            } else {
                val handle = wgHandle
                wgHandle = NO_DEVICE
                Log.i(TAG, "engine: AmneziaWG device down (handle=$handle ${AwgCounters.describe(go.wgCounters(handle), nowSec())})")
                go.wgTurnOff(handle)
                protectNote = protectOver("AmneziaWG")
                session = Session.DEVICE
                result = null
            }
        }
        // The journal write and the tell run outside the engine lock.
        protectNote?.let { said -> Journal.say(TAG, said) }
        session?.let { tell(it, false) }
        return result
    }

    /**
     * protect()'s counters at this session's start against now, as a journal
     * line. Takes the start reading (one take, never two). Null when the
     * counters are unreadable.
     */
    private fun protectOver(engine: String): String? {
        // Taken once and cleared, so a second call in the same session returns null.
        val before = protectAtStart ?: return null
        protectAtStart = null
        val now = go.protectCounts() ?: return null
        // Index 0 counts protect() calls that succeeded and index 1 those that failed. For
        // example, a start reading of [10, 1] and a current reading of [15, 1] give ok=5 failed=0.
        if (before.size < 2 || now.size < 2) return null
        return "engine: protect over the $engine session — ok=${now[0] - before[0]} failed=${now[1] - before[1]}"
    }

    // Adopting takes no protect() reading and no road, and tells no listener. Only the session
    // fields and the recording follow.
    override fun adoptHome(handle: Int, policy: RoutePolicy?, routes: SessionRoutes?): String? {
        synchronized(lock) {
            if (homeHandle != NO_DEVICE || wgHandle != NO_DEVICE || xrayUp) {
                Log.w(TAG, "engine: a home node's device not taken — another engine still runs (one engine at a time)")
                return ERROR_ONE_AT_A_TIME
            }
            homeHandle = handle
            beginSession(policy, routes = routes)
            Log.i(TAG, "engine: a home node's device up (handle=$handle)")
        }
        recordingFollows("home node's device adopted")
        return null
    }

    override val engineRuns: Boolean
        get() = synchronized(lock) { running() }

    /** The route policy of a running engine; null while nothing runs. */
    override val routePolicy: RoutePolicy?
        get() = synchronized(lock) { if (running()) sessionPolicy else null }

    /**
     * Switches the running engine's traffic recording under the engine lock;
     * true when the engine took it. Refused while nothing runs.
     */
    override fun setTrafficRecording(enabled: Boolean, journalPath: String, startedAtEpoch: Double): Boolean =
        synchronized(lock) {
            // ON is refused inside the stopping bracket; OFF always goes through.
            if (enabled && stopping) return@synchronized false
            when {
                // Checked in the same order as measureSession: a home node's device first, then
                // AmneziaWG, then xray.
                homeHandle != NO_DEVICE ->
                    go.wgSetTrafficRecording(homeHandle, enabled, journalPath, startedAtEpoch) == 0
                wgHandle != NO_DEVICE ->
                    go.wgSetTrafficRecording(wgHandle, enabled, journalPath, startedAtEpoch) == 0
                xrayUp -> go.xrSetTrafficRecording(enabled, journalPath, startedAtEpoch) == 0
                else -> false
            }
        }

    /**
     * Tells the recorder of the new session; a failure is logged and never
     * unwinds the engine already raised.
     */
    private fun recordingFollows(what: String) = try {
        sessionBegan()
    } catch (e: Exception) {
        Log.w(TAG, "engine: the recording was not told of the $what (${e.javaClass.simpleName})")
    }

    /** Ends the recording's half before the stop; a failure is logged. */
    private fun recordingEnds() = try {
        sessionStopping()
    } catch (e: Exception) {
        Log.w(TAG, "engine: the recording's half was not ended before the stop (${e.javaClass.simpleName})")
    }

    private fun beginSession(policy: RoutePolicy?, road: String? = null, routes: SessionRoutes? = null) {
        sessionNumber += 1
        sessionPolicy = policy
        sessionRoad = road
        sessionRoutes = routes
    }

    private fun running(): Boolean = homeHandle != NO_DEVICE || wgHandle != NO_DEVICE || xrayUp

    override val session: Long?
        get() = synchronized(lock) { if (running()) sessionNumber else null }

    /**
     * The running session as a measure reads it, in one lock acquisition.
     * Null while stopping and while nothing runs. A home node's device leads,
     * then AmneziaWG, then xray.
     */
    override fun measureSession(): MeasureSession? = synchronized(lock) {
        // Null while stopping even though the engine still runs, so a measure cannot attach to a
        // session that is ending.
        if (stopping) return@synchronized null
        val owner: String
        val owned: Int?
        when {
            homeHandle != NO_DEVICE -> { owner = "home"; owned = homeHandle }
            wgHandle != NO_DEVICE -> { owner = "awg"; owned = wgHandle }
            xrayUp -> { owner = "xray"; owned = null }
            else -> return@synchronized null
        }
        MeasureSession(sessionNumber, owner, sessionRoad, sessionRoutes, sessionPolicy, owned)
    }

    /**
     * Calls off the running measurements before the stop raises the session
     * number. Silent when nothing runs.
     */
    private fun endMeasurements() {
        // This runs outside the lock. The flag and the number are only read here, and stopping is
        // already set, so no measure can take the session meanwhile.
        if (!running()) return
        try {
            sessionEnding(sessionNumber)
        } catch (e: Exception) {
            Log.w(TAG, "engine: the measurements were not called off before the stop (${e.javaClass.simpleName})")
        }
    }

    /** The running engine's raw counters text, tagged by which engine owns it; null when none runs. */
    override fun countersReading(): SessionReading? = synchronized(lock) {
        when {
            homeHandle != NO_DEVICE -> SessionReading("home", go.wgCounters(homeHandle))
            wgHandle != NO_DEVICE -> SessionReading("awg", go.wgCounters(wgHandle))
            xrayUp -> SessionReading("xray", go.xrStats())
            else -> null
        }
    }

    /** A home node's running device handle, or null. */
    val homeDevice: Int?
        get() = homeHandle.takeIf { it != NO_DEVICE }

    /**
     * Opens xray's door on 127.0.0.1 through the Go engine and reads its port.
     * Null (logged, by reason) when it did not open.
     */
    private fun openDoor(recipe: XrayRecipe): Door? {
        val request = recipe.doorRequest()
        if (request == null) { Log.i(TAG, "engine: api gateway door did not open (no_params)"); return null }
        when (val answer = DoorAnswer.parse(go.apigwDoorStart(request))) {
            is DoorAnswer.Open -> {
                Log.i(TAG, "engine: api gateway door open on 127.0.0.1:${answer.door.port} (source=${answer.source} handle=${answer.door.handle})")
                return answer.door
            }
            is DoorAnswer.Refused -> {
                // The Go side may have opened something before refusing, so a handle that came
                // with the refusal is closed here.
                answer.handle?.let { closeDoor(it) }
                Log.i(TAG, "engine: api gateway door did not open (${answer.why})")
                return null
            }
        }
    }

    private fun closeDoor(handle: Long) {
        go.apigwDoorStop(handle)
        Log.i(TAG, "engine: api gateway door closed (handle=$handle)")
    }

    /**
     * The door's parsed answer. A refusal keeps any handle it was given, so
     * that the caller closes it.
     */
    private sealed class DoorAnswer {
        class Open(val door: Door, val source: String) : DoorAnswer()
        class Refused(val why: String, val handle: Long? = null) : DoorAnswer()

        companion object {
            fun parse(raw: String?): DoorAnswer {
                if (raw == null) return Refused("no_answer")
                // Valid JSON that is not an object, such as an array or a bare string, counts as
                // unreadable just like broken text.
                val obj = (try { Json.parseToJsonElement(raw) } catch (e: Exception) { null }) as? JsonObject
                    ?: return Refused("unreadable")
                // Only a non-string number above zero counts as a handle: "7" as a string, 0 or -3
                // read as no handle. This keeps a real handle from ever equalling NO_DOOR.
                val handle = (obj["handle"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
                    ?.takeIf { it > 0L }
                // An err refuses the door even when a handle came with it.
                (obj["err"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?.takeIf { it.isNotEmpty() }?.let { return Refused("err", handle) }
                // The port must be a number in 1..65535, so 0 or 70000 is refused. Any handle
                // already read travels with the refusal, so the caller still closes it.
                val port = (obj["port"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
                    ?.takeIf { it in 1L..65535L } ?: return Refused("no_port", handle)
                // Only "pin" and "name" are known sources; anything else reads "?".
                val idPart = (obj["source"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?.takeIf { it == "pin" || it == "name" } ?: "?"
                // An open door needs both a valid port and a positive handle. Without a handle
                // there is nothing to close, so the refusal carries none.
                return handle?.let { Open(Door(port.toInt(), it), idPart) } ?: Refused("no_port")
            }
        }
    }

    /** Tells the session's listener whether it is up. */
    private fun tell(session: Session, up: Boolean) = when (session) {
        Session.DEVICE -> wgDevice(up)
        Session.XRAY -> xraySession(up)
    }

    /**
     * Reopens the running AmneziaWG device's sockets on a new network.
     * False when no AmneziaWG device runs.
     */
    fun bump(): Boolean {
        // Reads the volatile handle without the lock. Only an AmneziaWG device is bumped; a home
        // node's device gives false.
        val handle = wgHandle.takeIf { it != NO_DEVICE } ?: return false
        Journal.say(TAG, "engine: a new network — the AmneziaWG device's sockets reopened (handle=$handle)")
        go.wgBumpSockets(handle)
        return true
    }

    /**
     * Asks the running AmneziaWG device for a new local port. Returns a note
     * when the port moved; null when the write was refused (the sockets are
     * reopened instead) or when no AmneziaWG device runs.
     */
    override fun renewLocalPort(): String? {
        synchronized(lock) {
            val handle = wgHandle.takeIf { it != NO_DEVICE } ?: return null
            // Zero from wgSetConfig means the write was taken. Any other value falls back to
            // reopening the sockets on the old port.
            val failure = go.wgSetConfig(handle, LISTEN_ON_A_NEW_PORT)
            if (failure == 0L) return "new (handle=$handle)"
            Journal.say(TAG,
                "engine: the AmneziaWG device's new local port was refused " +
                    "(rc=$failure, handle=$handle); its sockets reopened")
            go.wgBumpSockets(handle)
            return null
        }
    }

    /**
     * The Rx/Tx totals of the running AmneziaWG device or xray.
     * [EngineTotals.Paused] when neither runs, [EngineTotals.Unreadable] when
     * the counters do not parse.
     */
    override fun totals(): EngineTotals {
        // Only AmneziaWG and xray are read. While only a home node's device runs, the result is
        // Paused.
        val snapshot = synchronized(lock) {
            when {
                wgHandle != NO_DEVICE -> SessionReading("awg", go.wgCounters(wgHandle))
                xrayUp -> SessionReading("xray", go.xrStats())
                else -> null
            }
        } ?: return EngineTotals.Paused
        val totals = SessionCounters.read(snapshot.engine, snapshot.text, 0L) ?: return EngineTotals.Unreadable
        return EngineTotals.Counts(totals.rxBytes, totals.txBytes)
    }

    /** The running AmneziaWG device's parsed counters, or null when none runs. */
    fun counters(): AwgCounters? {
        val handle = wgHandle.takeIf { it != NO_DEVICE } ?: return null
        return AwgCounters.parse(go.wgCounters(handle))
    }

    /** An open door — its port plus the Go handle that owns it. */
    private data class Door(val port: Int, val handle: Long)

    /** Which engine's lifecycle a notification speaks for. */
    private enum class Session { DEVICE, XRAY }

    companion object {
        /** The UAPI line that lets the OS pick a new listen port. */
        private const val LISTEN_ON_A_NEW_PORT = "listen_port=0\n"
        private const val TAG = "ValsaLiaTunnel"
        private const val NO_DEVICE = -1
        /**
         * Handles of 0 or below are never accepted from a door answer, so 0 can mark "no door".
         */
        private const val NO_DOOR = 0L
        const val ERROR_ONE_AT_A_TIME = "another engine still runs"
        const val ERROR_WG_TURN_ON = "wgTurnOn refused"
        const val ERROR_RENDER = "xray's configuration did not render"
    }
}
