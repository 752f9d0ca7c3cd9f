package com.valsalia.android.ui.egress

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.journal.Journal
import com.valsalia.android.tunnel.MeasureAnswer
import com.valsalia.android.ui.CentralAccessBlocked
import com.valsalia.android.ui.measure.NotMeasured
import com.valsalia.android.ui.measure.TunnelMeasureLine
import com.valsalia.android.ui.measure.TunnelSession
import com.valsalia.android.ui.measure.Witnessed
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.EgressLocator
import com.valsalia.core.logic.EgressSplit
import com.valsalia.core.logic.IPAddressFacts
import com.valsalia.core.models.PublicPlace
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class EgressModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    private val now: () -> Instant = { Instant.now() },
    private val sleep: suspend (Duration) -> Unit = { delay(it) },
    private val log: (String) -> Unit = { Journal.say(TAG, it) },
    private val roads: Flow<String>? = null,
    private val door: (() -> String)? = null,
    private val doorEvery: Duration = DOOR_EVERY,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val line: TunnelMeasureLine? = null,
    private val holdFor: suspend (Duration) -> Unit = { delay(it) },
) {
    /** The tunnel session the screen measures through, if any. */
    var through by mutableStateOf<TunnelSession?>(null)
        private set

    /** Why the tunnel is not measured through, if it is not. */
    var notMeasured by mutableStateOf<NotMeasured?>(null)
        private set

    // Shown only when there is a line, a live tunnel and a tunnel session, the case where
    // measuring through could apply.
    val why: String?
        get() =
            if (line == null || session == null || through == null) null else notMeasured?.text

    var published by mutableStateOf(EgressLocator.Published(EgressLocator.Reading.Unknown, false, null))
        private set

    /** The live tunnel; null when no tunnel is up. */
    var session by mutableStateOf<IPAddressFacts.TunnelUp?>(null)
        private set

    /** Whether the two-half body is shown. */
    var expanded by mutableStateOf(false)
        private set

    /** True while [watch] runs. */
    var active by mutableStateOf(false)
        private set

    val reading: EgressLocator.Reading get() = published.reading

    /** True once the locator is probing or has any reading. */
    val hasData: Boolean
        get() = published.isProbing || published.reading != EgressLocator.Reading.Unknown

    val facts: IPAddressFacts
        get() {
            val session = session
            val reading = published.reading
            // Direct and Unreachable readings are shown off the tunnel even when a tunnel is up.
            if (session != null && measuresThrough() && reading !is EgressLocator.Reading.Direct &&
                reading != EgressLocator.Reading.Unreachable
            ) {
                val split = EgressSplit.build(reading, published.lastDirectPlace, session.routing, session.node)
                return IPAddressFacts.build(reading, split, published.isProbing)
            }
            return IPAddressFacts.offTunnel(reading, published.isProbing, this.session)
        }

    /** The instant of the last answer; the quiet window counts from it. */
    private var answeredAt: Instant? = null

    /** The highest ask number that got an answer. */
    private var answeredAsk = 0L

    /** The count of asks this model has made. */
    private var asked = 0L

    /** The epoch stamped by the last refresh, used by the measurement through the tunnel. */
    @Volatile
    private var refreshEpoch = 0

    /** The last road and door heard; a change asks again. */
    private var lastRoad: String? = null

    /** The last carriage instant of the session the screen handed on. */
    private var heardCarriedAt = 0L

    /** The pending ask held back by the quiet window. */
    private var held: Job? = null

    private var work: Job = newWork()
    private var lastDoor: Any? = UNHEARD
    private var locator: EgressLocator = newLocator()

    init {
        collect()
    }

    /** Own-address probe through Central, off the tunnel. */
    internal suspend fun ownAddress(): PublicPlace =
        try {
            central.call { it.whoamiPlace() }
        } catch (blocked: CentralAccessBlocked) {
            throw EgressLocator.Unavailable.NoCentralURL
        } catch (e: CancellationException) {
            // A cancellation of this coroutine propagates; any other one ends the probe as an IOException.
            coroutineContext.ensureActive()
            // Reached only when this coroutine is still active, so the failure is reported as an
            // IOException and counted as an answer rather than cancelling the locator.
            throw ProbeCutShort(e.javaClass.simpleName)
        }

    /** The measurement through the tunnel: the desk's session, then its witness. */
    internal suspend fun throughTheTunnel(): PublicPlace {
        val measureLine = line ?: throw MeasurementInterrupted("no line")
        val session = through ?: throw MeasurementInterrupted("no session")
        // Read once so the session and its witness are asked under the same epoch, even if a
        // refresh stamps a new one while this runs.
        val epoch = refreshEpoch
        return when (val answer = measureLine.session(epoch)) {
            is MeasureAnswer.Refused -> throw MeasurementInterrupted(answer.why.name)
            is MeasureAnswer.Measured -> {
                // A refusal never returns: notTheTunnels throws. An unrecognised refusal falls
                // back to OtherRoad.
                answer.result.refusal?.let { notTheTunnels(NotMeasured.of(it) ?: NotMeasured.OtherRoad) }
                // The desk's session must be the one the screen shows.
                if (answer.result.road != session.road) {
                    throw MeasurementInterrupted("the desk's session is not the screen's")
                }
                when (val witnessed = measureLine.witness(answer.session, epoch)) {
                    is Witnessed.Place -> witnessed.place
                    is Witnessed.Answered ->
                        throw SilentThroughTheTunnel("an answer with no place (${witnessed.status})")
                    is Witnessed.Silent -> {
                        val failure = witnessed.failure
                        throw SilentThroughTheTunnel(
                            "nothing came back (${failure?.word})",
                        )
                    }
                    is Witnessed.Off -> notTheTunnels(witnessed.why)
                    is Witnessed.Interrupted -> {
                        log("ip tile: the measurement through the tunnel was interrupted (${witnessed.why}) — the tile keeps what it said")
                        throw MeasurementInterrupted(witnessed.why)
                    }
                }
            }
        }
    }

    private fun notTheTunnels(why: NotMeasured): Nothing {
        // Set before the relaunch so measuresThrough() is false and the forced refresh schedules
        // an off-tunnel probe.
        notMeasured = why
        log("ip tile: not measured through the tunnel (${why.name}) — the own address alone")
        // The next probe asks for the own address instead.
        scope.launch(work) { refresh(forced = true) }
        throw NotThroughTheTunnel(why)
    }

    /** What is left of the locator's minimum interval since the last answer. */
    private fun quietLeft(): Duration {
        val last = answeredAt ?: return Duration.ZERO
        val since = java.time.Duration.between(last, now())
        // Rebuilt from whole seconds plus nanos; 3.5 s since the answer gives 3 s + 500000000 ns.
        // Zero or negative means the window is over.
        return EgressLocator.minimumInterval - (since.seconds.seconds + since.nano.nanoseconds)
    }

    private fun answered(ask: Long) {
        // maxOf keeps a late answer to an older ask from lowering the mark askAgain compares
        // against.
        answeredAsk = maxOf(answeredAsk, ask)
        answeredAt = now()
    }

    /**
     * The screen's live tunnel and the session measured through it. A new session or a
     * tunnel going up or down resets the tile and refreshes it; a fresh carriage of the
     * session after an unanswered question asks again.
     */
    fun noteSession(up: IPAddressFacts.TunnelUp?, through: TunnelSession? = null) {
        // Two null sessions count as the same.
        val sameThrough = through?.key == this.through?.key
        val carriedAt = through?.carriedAt ?: 0L
        // Zero means the session carries no instant; an instant already heard is not news.
        val carried = carriedAt != 0L && carriedAt != heardCarriedAt
        heardCarriedAt = carriedAt
        val carriedUnanswered = carried && active && locator.unanswered
        if (carriedUnanswered) {
            log("ip tile: the session carries and the last question went unanswered — asking again")
        }
        if (up == session && sameThrough) {
            if (carriedUnanswered) refresh(forced = true)
            return
        }
        // True only when the tunnel goes up or down, not when one live tunnel replaces another.
        val flipped = (up == null) != (session == null)
        session = up
        if (!sameThrough) {
            this.through = through
            notMeasured = through?.notMeasured
        }
        // A changed tunnel that stayed up, under the same session, keeps the tile as it is.
        if (!flipped && sameThrough) {
            if (carriedUnanswered) refresh(forced = true)
            return
        }
        expanded = false
        // Forced when a new session can be measured through, or when a fresh carriage follows an
        // unanswered ask.
        if (active) refresh(forced = !sameThrough && measuresThrough() || carriedUnanswered)
    }

    /** The whole tile is the button: it flips the two-half body where there is one, and refreshes. */
    fun tap() {
        if (facts.body is IPAddressFacts.Body.Halves) expanded = !expanded
        refresh(forced = true)
    }

    /** Refresh now (the pull to refresh). */
    fun pulled() = refresh(forced = true)

    fun signedOut() {
        // Ends the old locator's jobs, its collector and any held ask; a new work is needed
        // because a cancelled Job takes no children.
        work.cancel()
        work = newWork()
        // A blank locator and a blank tile.
        locator = newLocator()
        published = EgressLocator.Published(EgressLocator.Reading.Unknown, false, null)
        session = null
        through = null
        notMeasured = null
        expanded = false
        lastRoad = null
        lastDoor = UNHEARD
        heardCarriedAt = 0L
        held = null
        answeredAt = null
        // The old collector died with the old work and watched the old locator.
        collect()
    }

    private fun refresh(forced: Boolean) {
        // Stamped before scheduling so a measurement this schedule starts reads this epoch. No
        // line means 0.
        refreshEpoch = line?.epochNow ?: 0
        locator.schedule(
            scope = CoroutineScope(scope.coroutineContext + work),
            connected = measuresThrough(),
            routing = session?.routing ?: RussianRouting.Everything,
            force = forced,
        )
    }

    /** Measured through the tunnel: a line, a session, a tunnel session and no refusal. */
    private fun measuresThrough(): Boolean =
        line != null && session != null && through != null && notMeasured == null

    /**
     * Watches the road and the door to Central while the screen is shown; a change asks
     * again. Refreshes once at the start and runs until cancelled.
     */
    suspend fun watch() {
        try {
            active = true
            // The previous watch is gone: the next values heard are news.
            lastRoad = null
            lastDoor = UNHEARD
            // Returns only by cancellation; the finally then clears active and drops the held ask.
            coroutineScope {
                roads?.let { changes ->
                    launch {
                        changes.collect { noteRoad(it) }
                    }
                }
                door?.let {
                    launch {
                        // Samples the door once every doorEvery.
                        sleep(doorEvery)
                        while (true) {
                            noteDoor(it())
                            sleep(doorEvery)
                        }
                    }
                }
                refresh(forced = false)
                awaitCancellation()
            }
        } finally {
            active = false
            // A held ask checks active itself, but cancelling it here keeps it from outliving the
            // watch.
            held?.cancel()
            held = null
        }
    }

    companion object {
        const val OWN_LINE = false
        private const val TAG = "ValsaLiaUI"

        /** How often the door to Central is sampled while watching. */
        val DOOR_EVERY: Duration = 2.seconds

        /** The door watcher's mark before its first reading — distinct from every String. */
        private val UNHEARD = Any()

        internal fun describe(reading: EgressLocator.Reading): String =
            when {
                reading == EgressLocator.Reading.Unknown -> "not measured"
                reading == EgressLocator.Reading.Unreachable -> "the own address could not be asked (no answer)"
                reading is EgressLocator.Reading.Direct -> "the own address measured off the tunnel"
                reading is EgressLocator.Reading.Tunneled -> "the address measured through the tunnel"
                reading is EgressLocator.Reading.Leaking -> "through the tunnel the own address — a leak"
                reading == EgressLocator.Reading.SilentThroughTunnel -> "nothing came back through the tunnel"
                else -> "a reading of kind ${reading.javaClass.simpleName}"
            }
    }

    /** A moved road under a live tunnel asks again; the first road heard does not. */
    internal fun noteRoad(road: String) {
        val was = lastRoad
        lastRoad = road
        if (was != null && was != road && active && session != null) {
            log("ip tile: the road moved under the tunnel — asking again")
            askAgain()
        }
    }

    /** A changed door to Central asks again; the first door heard does not. */
    internal fun noteDoor(now: String?) {
        val was = lastDoor
        lastDoor = now
        // Compared by identity, so a first door of null is recorded rather than taken for a
        // change.
        if (was === UNHEARD) return
        if (was == now) return
        if (!active) return
        log("ip tile: the door to Central changed — asking again")
        askAgain()
    }

    /**
     * Asks again at once when the quiet window is over; otherwise holds the ask until it
     * is, unless an ask made meanwhile gets an answer first.
     */
    private fun askAgain() {
        // Only one held ask at a time; a further change restarts the hold.
        held?.cancel()
        held = null
        if (quietLeft() <= Duration.ZERO) return refresh(forced = true)
        // The ask count at the start of the hold; any answer above it makes the held ask needless.
        val since = asked
        held = CoroutineScope(scope.coroutineContext + work).launch {
            while (true) {
                val left = quietLeft()
                if (left <= Duration.ZERO) break
                // Looped because an answer to an older ask can move answeredAt later and lengthen
                // the window.
                holdFor(left)
                // An ask made since the hold began was answered: nothing left to ask.
                if (answeredAsk > since) return@launch
            }
            // The watch may have ended during the hold.
            if (!active) return@launch
            log("ip tile: the quiet window is over — asking again for the change held")
            refresh(forced = true)
        }
    }

    private fun collect() {
        // Captured so this collector stays bound to this locator after signedOut replaces it.
        val locator = locator
        CoroutineScope(scope.coroutineContext + work).launch {
            locator.published.collect { published = it }
        }
    }

    // A SupervisorJob keeps one failed ask from cancelling its siblings; as a child of the scope's
    // Job it ends with the scope.
    private fun newWork(): Job = SupervisorJob(scope.coroutineContext[Job])

    private fun newLocator(): EgressLocator =
        EgressLocator(
            probe = { throughTunnel ->
                asked += 1
                val ask = asked
                val place = try {
                    if (!throughTunnel) {
                        ownAddress()
                    } else {
                        // Checked again at run time, because the session or a refusal may have
                        // changed since the ask was scheduled.
                        if (!measuresThrough()) {
                            throw MeasurementInterrupted("no longer measured through the tunnel")
                        }
                        throughTheTunnel()
                    }
                } catch (e: Exception) {
                    // A cancelled ask stays unanswered; any other failure still counts as an answer.
                    if (e !is CancellationException) answered(ask)
                    throw e
                }
                answered(ask)
                place
            },
            now = now,
            sleep = sleep,
        )

    // Both interruptions extend CancellationException, so the ask in measureEgress stays
    // unanswered, answeredAsk does not move and a held ask still fires.
    class MeasurementInterrupted(why: String) :
        CancellationException("the measurement through the tunnel was interrupted ($why)")

    class NotThroughTheTunnel(why: NotMeasured) :
        CancellationException("not measured through the tunnel (${why.name})")

    // An IOException, unlike the two cancellations above, so a cut-short probe counts as an answer
    // and starts the quiet window.
    class ProbeCutShort(name: String) :
        IOException("the address probe was cut short ($name)")

    class SilentThroughTheTunnel(why: String) :
        IOException("through the tunnel: $why")
}
