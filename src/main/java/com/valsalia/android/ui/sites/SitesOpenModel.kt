/*
 * Holds the Compose state behind the Settings row that shows which sites open, measured by two
 * independent passes. The pass without the VPN runs go, then coordinator, then engine, then
 * persist. When a tunnel line is given, the pass through the VPN runs goThrough, then
 * vpnCoordinator; it waits in ready(), measures each site through the line beside a direct
 * baseline, and ends in throughPersist. Each pass bumps its own epoch before launching, and every
 * later write (progress, cleanup, persist) checks that the epoch still matches, so a superseded or
 * cancelled coroutine never paints. Automatic passes need watch() to be running, and noteSession
 * must be told of every tunnel session so through-VPN state is reset per session key. report sends
 * rows to Central only after a consent gate and an origin lookup bracketed by door-tag checks.
 */
package com.valsalia.android.ui.sites

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.journal.Journal
import com.valsalia.android.tunnel.MeasureAnswer
import com.valsalia.android.tunnel.MeasureRefusal
import com.valsalia.android.tunnel.TunnelFailure
import com.valsalia.android.tunnel.TunnelFetchResult
import com.valsalia.android.ui.measure.NotMeasured
import com.valsalia.android.ui.measure.TunnelMeasureLine
import com.valsalia.android.ui.measure.TunnelSession
import com.valsalia.android.ui.measure.Witnessed
import com.valsalia.core.client.CentralClient
import com.valsalia.core.engines.ResourceCheckCoordinator
import com.valsalia.core.engines.ResourceCheckEngine
import com.valsalia.core.engines.ResourceFetch
import com.valsalia.core.engines.ResourceProbe
import com.valsalia.core.engines.SweepGate
import com.valsalia.core.logic.ResourceReportGate
import com.valsalia.core.logic.ResourceSummary
import com.valsalia.core.logic.ResourceVerdict
import com.valsalia.core.logic.SitesOpenSummary
import com.valsalia.core.models.PhoneOrigin
import com.valsalia.core.models.ResourceResult
import com.valsalia.core.models.ResourceSweep
import com.valsalia.core.models.ResourceTarget
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Settings row's state for which sites open: a pass measured without the VPN and, when a
 * tunnel line is given, a pass measured through it.
 */
class SitesOpenModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    fetch: ResourceFetch,
    private val cache: CheckTargetsCache,
    private val now: () -> Instant = { Instant.now() },
    private val log: (String) -> Unit = { Journal.say(TAG, it) },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** The tunnel this model measures through — null when nothing is measured through the VPN. */
    private val line: TunnelMeasureLine? = null,
    /** The readiness pauses and the owed wait. */
    private val pause: suspend (Long) -> Unit = { delay(it) },
    /** The consent verdict at report time; a lookup failure is treated as not-consented. */
    private val sharing: () -> Boolean = { false },
    /** The media door's tag, read before and after the origin lookup. */
    private val doorTag: () -> String? = { "direct" },
) {

    /** A pass through the VPN held back because a recording is running. */
    private var heldForRecording = false

    /** A pass through the VPN held back while the ladder checks the session. */
    private var heldForTheCheck = false

    // The direct pass's table: partial rows arrive from engine progress while measuring, the final
    // sweep from persist, and it falls back to lastFinished when a pass ends with nothing.
    var sweep: ResourceSweep? by mutableStateOf(null)
        private set

    // Set true by go() and cleared by persist or by the launching coroutine's cleanup, but only
    // while that pass still owns the epoch.
    var isSweeping: Boolean by mutableStateOf(false)
        private set

    /** The most recent pass measured WITHOUT the VPN — kept after the list is replaced. */
    var lastFinished: ResourceSweep? by mutableStateOf(null)
        private set

    // inFlight is a plain field, not snapshot state, so a composable reading running is not
    // recomposed when it flips.
    val running: Boolean get() = inFlight
    private var inFlight = false

    // True as soon as the first progress table of a direct pass lands, not only after a finished
    // pass.
    val hasData: Boolean get() = sweep != null

    // Either pass counts; what counts as measuring for a single table is decided by
    // ResourceSummary.isMeasuring.
    val isMeasuring: Boolean
        get() = ResourceSummary.isMeasuring(sweep, isSweeping) ||
            ResourceSummary.isMeasuring(throughSweep, throughSweeping)

    // Through-VPN table: partial rows from vpnEngine progress, then the final sweep; it reverts to
    // throughFinished when a pass ends empty or is cancelled for a recording, and it is cleared on
    // a new session.
    var throughSweep: ResourceSweep? by mutableStateOf(null)
        private set

    // The last through pass that finished; throughFor records which session key it belongs to.
    var throughFinished: ResourceSweep? by mutableStateOf(null)
        private set

    var throughSweeping: Boolean by mutableStateOf(false)
        private set

    /** Why the sites were not measured through the VPN. */
    var throughWhy: NotMeasured? by mutableStateOf(null)
        // Filled from the session's own notMeasured on a new session or in goThrough, or from a
        // refusal in sessionNumber; summary shows its text as the caption.
        private set

    val throughRunning: Boolean get() = throughInFlight
    private var throughInFlight = false

    val measuresThrough: Boolean get() = line != null

    // Incremented each time throughPersist accepts a finished pass; nothing in this class resets
    // it.
    var throughPasses: Int by mutableStateOf(0)
        private set

    /** True while a recording runs; automatic passes through the VPN then stand down. */
    var recordingHold: () -> Boolean = { false }

    /** The targets the through pass found outside the tunnel in this mode. */
    val outside: Set<Long>
        get() = throughSweep?.rows?.filter {
            // This literal is the marker outsideRow writes; liveOutside, report and throughPersist
            // match the same text, so it must change everywhere at once.
            it.result?.detail == "outside the tunnel in this mode"
        }?.map { it.target.targetID }?.toSet().orEmpty()

    // The epoch decides which coroutine still owns the screen: a pass started before a newer
    // one must never write over it.
    private var epoch = 0
    // The epoch of the pass whose coordinator will call persist; persist drops the sweep once
    // epoch has moved past it.
    private var runEpoch = 0
    // The node given to go(); targets() reads it because the direct coordinator's targets callback
    // ignores its argument.
    private var key = 0L
    // Cancelled only by signedOut; a newer go() is never started while one is in flight.
    private var job: Job? = null

    /** Did the last pass actually ask for the target list? */
    private var asked = false

    // The through-VPN pass's own epochs.
    private var throughEpoch = 0
    // Compared by throughPersist, the same way runEpoch guards persist.
    private var throughRunEpoch = 0
    // The epoch that last painted a progress table; reportPartial reports only when this equals
    // the current throughEpoch.
    private var throughTableEpoch = 0

    // Set by ready(); when a through pass ends with no sweep and this is still false, the
    // coordinator never reached ready(), and goThrough treats that as the floor refusing it.
    private var throughAsked = false

    /** When the last through-VPN pass asked to run. */
    private var throughAllowedAt: Instant? = null
    // Its key tells a new session from an update of the same one in noteSession.
    private var throughSession: TunnelSession? = null
    private var throughJob: Job? = null

    /** A pass OWED for a session, waiting out the automatic floor. */
    private var owed: Job? = null

    /** The road of the current through-VPN pass. */
    private var passRoad: String? = null

    /** The tunnel's session number for the current through-VPN pass. */
    private var passSession = 0L

    /** The key of the session the last finished through-VPN pass belongs to. */
    private var throughFor: String? = null
    // True only inside watch(); it gates the passes that noteSession and an owed retry would start
    // on their own.
    private var watching = false
    // Supplied by watch(); throughTargets asks it for a node when the session names no server.
    private var listKey: () -> Long? = { null }

    /** The node a Refresh was asked under. */
    private var refreshKey: Long? = null

    // One probe serves the direct engine and the through engine's baseline, both measuring under
    // DIRECT.
    private val probe = ResourceProbe(fetch)
    private val engine = ResourceCheckEngine(
        concurrency = CONCURRENCY,
        measure = { target, serverID -> probe.measure(target, serverID, now) },
        pause = { delay(it) },
        now = now,
    )

    // Sweeps run only through the coordinator.
    private val coordinator = ResourceCheckCoordinator(
        ResourceCheckCoordinator.Deps(
            reachable = { true },
            targets = { _ -> targets() },
            runSweep = { list, serverID -> engine.sweep(list, serverID) },
            report = { sweepID, results ->
                report(sweepID, results, DIRECT, null, false, "the pass without the VPN")
            },
            persist = { sweep -> persist(sweep) },
            slept = { s -> engine.slept(s) },
        ),
        SweepGate(now = now),
    )

    private val vpnEngine = ResourceCheckEngine(
        concurrency = THROUGH_CONCURRENCY,
        measure = { target, serverID -> throughMeasure(target, serverID) },
        pause = { delay(it) },
        now = now,
        // Each site through the VPN is measured beside the same site without it.
        baseline = { target -> probe.measure(target, DIRECT, now) },
    )

    // reachable runs ready(), so every through sweep first waits for the tunnel; the gate's
    // AUTO_FLOOR of 30 s is the floor owe() waits out, and rows are reported with addresses under
    // the first row's server and the pass's road.
    private val vpnCoordinator = ResourceCheckCoordinator(
        ResourceCheckCoordinator.Deps(
            reachable = { ready() },
            targets = { node -> throughTargets(node) },
            runSweep = { list, serverID -> vpnEngine.sweep(list, serverID) },
            report = { sweepID, results ->
                report(sweepID, results, results.firstOrNull()?.serverID, passRoad, true, "the pass through the VPN")
            },
            persist = { sweep -> throughPersist(sweep) },
            slept = { s -> vpnEngine.slept(s) },
        ),
        SweepGate(AUTO_FLOOR, now),
    )

    /** Runs while the screen is shown: measures on arrival and holds until cancelled. */
    suspend fun watch(key: () -> Long?) {
        // Set before the first passes so that goThrough and noteSession see the screen as watched.
        watching = true
        listKey = key
        try {
            onScreen(key())
            throughOnScreen()
            // Suspends until the caller's coroutine is cancelled; the finally block then stops any
            // owed retry, but passes already in flight run on in scope.
            awaitCancellation()
        } finally {
            watching = false
            owed?.cancel()
            owed = null
        }
    }

    // Sessions are compared by key only; two nulls count as the same session, so a repeated null
    // does nothing.
    fun noteSession(s: TunnelSession?) {
        if (s?.key == throughSession?.key) {
            // Same session: only the end of the ladder's check releases a held pass.
            val before = throughSession
            throughSession = s
            // Only a step from checking to not checking can release a pass; any other update just
            // replaces the stored session.
            if (s == null || before?.checking != true) return
            if (s.checking || !heldForTheCheck) return
            heldForTheCheck = false
            if (watching) goThrough(false, "the ladder's check is over")
            return
        }
        // A new session: everything measured through the VPN belongs to the old one.
        throughSession = s
        heldForTheCheck = false
        heldForRecording = false
        throughEpoch++
        throughJob?.cancel()
        throughJob = null
        owed?.cancel()
        owed = null
        throughInFlight = false
        throughSweeping = false
        throughSweep = null
        throughFinished = null
        throughFor = null
        // Null when the tunnel is gone, which also clears an earlier reason.
        throughWhy = s?.notMeasured
        if (s != null && watching) {
            goThrough(false, "the tunnel came up")
        }
    }

    // While a new direct pass runs beside a through table, the comparison uses lastFinished rather
    // than the half-filled sweep; e.g. with 3 of 12 direct rows measured, the outside rows are
    // filled from the previous complete pass.
    fun summary(connected: Boolean): SitesOpenSummary {
        val through = if (line != null) throughSweep else null
        val direct = if (through != null && isSweeping) lastFinished else sweep
        val live = through?.let { liveOutside(it, direct) }
        // The measuring flag follows only the through pass when there is a through table,
        // otherwise either pass; the last argument is true when the direct table is under
        // THIS_SESSION old or when there is none.
        val summary = SitesOpenSummary.build(
            direct, live, connected,
            if (live != null) throughSweeping else isSweeping || throughSweeping,
            direct?.let { age(it) < THIS_SESSION } ?: true,
        )
        // Without a line, captions that compare against the VPN are replaced, since nothing
        // through it is ever measured.
        if (line == null) {
            if (summary.caption in SitesWords.KIT_COMPARISONS) {
                return summary.copy(caption = "Through VPN comes in a later version.")
            }
            return summary
        }
        val checked = summary.copy(isChecking = isSweeping || throughSweeping)
        val why = throughWhy
        // The reason caption shows only when there is no through table, the phone is connected and
        // neither pass is running.
        if (live == null && why != null && connected && !checked.isChecking) {
            return checked.copy(caption = why.text)
        }
        return checked
    }

    fun onScreen(key: Long?) {
        // A pass in flight is left to finish; a revisit never re-measures it.
        if (running) {
            // running is checked first, so even a stale lastFinished never starts a second direct
            // pass.
            log("sites open: a pass is already running — leaving it to finish")
            return
        }
        val lastFinished = lastFinished
        // Age counts from the pass's start: a pass started 40 min ago holds; one started 70 min
        // ago is past RETURN_FLOOR and re-measures.
        if (lastFinished != null && age(lastFinished) < RETURN_FLOOR) {
            log("sites open: held — measured ${age(lastFinished).inWholeMinutes} min ago")
            return
        }
        go(
            key, force = false,
            if (lastFinished == null) "nothing measured in this process yet"
            else "the last pass is ${age(lastFinished).inWholeMinutes} min old",
        )
    }

    // Refresh asks the through pass first, forced; the direct pass follows unless one is already
    // in flight.
    fun refresh(key: Long?) {
        // The through branch asks about the node the Refresh was asked under.
        refreshKey = key
        if (line != null) goThrough(true, "Refresh")
        if (inFlight) return
        go(key, force = true, "Refresh")
    }

    /** Teardown on sign-out. */
    fun signedOut() {
        // Bumped first so the cancelled job's cleanup and any late persist leave the cleared state
        // alone.
        epoch++
        job?.cancel()
        job = null
        inFlight = false
        sweep = null
        lastFinished = null
        isSweeping = false
        coordinator.endSession()
        // Clearing the cache is launched on io and not awaited.
        scope.launch(io) { cache.clear() }
        // Resets all through-VPN state through noteSession's new-session branch when a session was
        // held.
        noteSession(null)
        vpnCoordinator.endSession()
    }

    /** The through pass with its outside-the-tunnel rows filled from the direct pass. */
    private fun liveOutside(through: ResourceSweep, direct: ResourceSweep?): ResourceSweep {
        // With no outside rows the same object is returned, so nothing is copied on every summary.
        if (through.rows.none { it.result?.detail == "outside the tunnel in this mode" }) return through
        val byID = direct?.rows?.associateBy { it.target.targetID }.orEmpty()
        return through.copy(
            rows = through.rows.map { row ->
                val result = row.result
                if (result != null && result.detail == "outside the tunnel in this mode") {
                    val known = byID[row.target.targetID]?.result
                    // The detail stays, so the row still reads as outside the tunnel; when the
                    // direct table has no row for the target it shows not ok, phase "skipped",
                    // status 0.
                    row.copy(
                        result = result.copy(
                            ok = known?.ok ?: false,
                            phase = known?.phase ?: "skipped",
                            statusCode = known?.statusCode ?: 0L,
                        ),
                    )
                } else {
                    row
                }
            },
        )
    }

    private fun throughOnScreen() {
        val s = throughSession ?: return
        if (line == null || throughInFlight) return
        // A finished pass counts only if it belongs to the current session; one from an earlier
        // session is ignored.
        val finished = throughFinished?.takeIf { throughFor == s.key }
        // THROUGH_RETURN_FLOOR is 10 min: a pass started 4 min ago holds, one started 12 min ago
        // re-measures.
        if (finished != null && age(finished) < THROUGH_RETURN_FLOOR) {
            log("sites open: through the VPN held — measured ${age(finished).inWholeMinutes} min ago")
            return
        }
        goThrough(
            false,
            if (finished == null) "nothing measured through the VPN in this session yet"
            else "the last pass through the VPN is ${age(finished).inWholeMinutes} min old",
        )
    }

    // Checks run in order: line, session, the session's notMeasured (even when forced), then the
    // debug lever, recording and ladder check (all three skipped when forced), then a pass already
    // in flight.
    private fun goThrough(force: Boolean, why: String) {
        if (line == null) return
        val s = throughSession ?: return
        val notMeasured = s.notMeasured
        if (notMeasured != null) {
            throughWhy = notMeasured
            log("sites open: not measured through the VPN (${notMeasured.name})")
            return
        }
        if (!force && debugAutoHeld?.invoke() == true) {
            log("sites open: through the VPN held by the debug lever — no automatic pass ($why)")
            return
        }
        if (!force && recordingHold()) {
            heldForRecording = true
            log("sites open: through the VPN held — a recording is running, its own checks would fill it ($why)")
            return
        }
        if (!force && s.checking) {
            heldForTheCheck = true
            log("sites open: through the VPN held — the ladder checks its row; the pass goes once it is connected ($why)")
            return
        }
        // -1 means the session names no server; throughTargets then falls back to listKey or
        // refreshKey.
        val node = s.serverID ?: -1L
        if (throughInFlight) {
            log("sites open: a pass through the VPN is already running — leaving it to finish")
            return
        }
        // A pass starting now makes any pending owed retry pointless.
        owed?.cancel()
        owed = null
        val mine = ++throughEpoch
        throughRunEpoch = mine
        throughInFlight = true
        throughSweeping = true
        throughAsked = false
        passRoad = null
        // Replaced on every pass; the closure keeps its own epoch, so progress from an older pass
        // is dropped.
        vpnEngine.onProgress = { partial ->
            if (mine == throughEpoch) {
                throughSweep = partial
                throughTableEpoch = mine
            }
        }
        log("sites open: measuring through the VPN — $why")
        throughJob = scope.launch {
            var finished: ResourceSweep? = null
            try {
                // An interruption throws out of run, so only the finally block runs, and the owed
                // check below is skipped.
                finished = vpnCoordinator.run(node, force)
            } finally {
                if (mine == throughEpoch) {
                    throughInFlight = false
                    throughSweeping = false
                    if (finished == null) throughSweep = throughFinished
                }
            }
            if (mine != throughEpoch) return@launch
            if (finished == null) {
                // The gate refused before ready() ran, so the pass is owed after the floor; if
                // ready() ran, nothing is owed.
                if (!throughAsked) owe(s)
                else log("sites open: nothing was measured through the VPN")
            }
        }
    }

    /** The session is being taken down: reports what the running through pass measured so far. */
    fun reportPartial() {
        // The table and the live flag are read before the cancel, since the job's cleanup may
        // later restore throughSweep to throughFinished.
        val table = throughSweep
        val live = throughSweeping && throughTableEpoch == throughEpoch
        if (throughInFlight) {
            log("sites open: the pass through the VPN called off — the session is being taken down")
            throughJob?.cancel()
        }
        if (table == null || !live) return
        val results = table.wireResults
        // Only non-empty results are reported, under a fresh upper-case UUID as the sweep ID and
        // the road captured before the cancel.
        if (results.isEmpty()) return
        val road = passRoad
        val what = "${results.size} rows measured so far through the VPN"
        scope.launch {
            report(UUID.randomUUID().toString().uppercase(), results, table.serverID, road, true, what)
        }
    }

    // Yields the tunnel's session number only when the desk measured, named no refusal and reports
    // the same road as the screen's session; any other answer yields null, and ready() interrupts
    // the pass.
    private suspend fun sessionNumber(line: TunnelMeasureLine, s: TunnelSession): Long? =
        when (val answer = line.session()) {
            is MeasureAnswer.Refused -> {
                log("sites open: the pass through the VPN was interrupted (${answer.why.name}) — the last one stays")
                null
            }
            is MeasureAnswer.Measured -> {
                val facts = answer.result
                val refusal = facts.refusal
                if (refusal != null) {
                    // A refusal that NotMeasured.of cannot map is shown as OtherRoad.
                    throughWhy = NotMeasured.of(refusal) ?: NotMeasured.OtherRoad
                    log("sites open: not measured through the VPN (${refusal.name})")
                    null
                } else if (facts.road != s.road) {
                    log("sites open: the pass through the VPN was interrupted (the desk's session is not the screen's) — the last one stays")
                    null
                } else {
                    passRoad = facts.road
                    answer.session
                }
            }
        }

    /** A recording started: the running through pass is cancelled and held for its end. */
    fun cancelForRecording() {
        // Only a job that is still running is cancelled; otherwise nothing changes and no hold is
        // set.
        val job = throughJob ?: return
        if (!job.isActive) return
        log("sites open: through the VPN cancelled — a recording started")
        // State is restored directly below, because the stale-epoch cleanup in goThrough's job
        // will skip it.
        throughEpoch++ // the cancelled pass's result must never paint
        job.cancel()
        throughJob = null
        throughInFlight = false
        throughSweeping = false
        throughSweep = throughFinished
        heldForRecording = true
    }

    /** The recording ended: the held pass goes now. */
    fun resumeAfterRecording() {
        // The flag is cleared even when no session or line remains, so a stale hold never fires
        // later.
        if (!heldForRecording) return
        heldForRecording = false
        if (throughSession == null || line == null) return
        log("sites open: resumed — the recording ended")
        // Forced, so the recording, ladder-check and debug holds are skipped.
        goThrough(true, "the recording ended")
    }

    /** A pass refused by the automatic floor waits out the rest of it for this session. */
    private fun owe(s: TunnelSession) {
        // A pass already finished for this session is not owed again.
        if (throughFor == s.key) {
            log("sites open: through the VPN held — the last pass began under 30 s ago")
            return
        }
        // Without a recorded start from ready(), there is no floor to wait out, and nothing is
        // scheduled.
        val allowedAt = throughAllowedAt ?: return
        // Example: the last pass asked 12 s ago, so 30000 - 12000 + 100 = 18100 ms, logged as 18
        // s; a negative wait is clamped to 0.
        val wait = (AUTO_FLOOR.inWholeMilliseconds - allowedAt.age().inWholeMilliseconds + OWED_MARGIN_MS)
            .coerceAtLeast(0L)
        log("sites open: through the VPN held — the last pass began under 30 s ago; this session's in ${wait / 1000L} s")
        owed = scope.launch {
            pause(wait)
            // Cleared before goThrough so that its owed?.cancel() does not cancel the coroutine it
            // is running in.
            owed = null
            if (watching && throughSession?.key == s.key) {
                goThrough(false, "the 30 s are past")
            }
        }
    }

    /** Waits for the tunnel to carry before the through pass measures; a silent tunnel is
     *  measured anyway after the budget. */
    private suspend fun ready(): Boolean {
        // Both are set before anything can fail, so even an interrupted pass counts as asked and
        // starts the owed timing.
        throughAsked = true
        throughAllowedAt = now()
        val tunnel = line ?: return true
        val s = throughSession ?: interrupt("no session")
        // Every witness and every site call below uses this session number.
        passSession = sessionNumber(tunnel, s) ?: interrupt("the desk named no session to measure")
        val since = now()
        var attempt = 0
        // The budget is 10 s with up to 5 attempts and 2 s pauses: if the tunnel stays silent,
        // answers come at about 0, 2, 4, 6 and 8 s, then the loop ends and false is returned.
        while (attempt < READINESS_ATTEMPTS) {
            if (attempt > 0) {
                val left = READINESS_BUDGET_MS - since.age().inWholeMilliseconds
                if (left <= 0) {
                    log("sites open: the tunnel never answered — measuring through the VPN anyway, and the failures are the answer")
                    return false
                }
                // The pause never runs past the budget.
                pause(minOf(READINESS_PAUSE_MS, left))
            }
            val remaining = READINESS_BUDGET_MS - since.age().inWholeMilliseconds
            if (remaining <= 0) break
            // Each witness gets only the budget that is left; a timeout breaks out with false.
            val witnessed = withTimeoutOrNull(remaining) { tunnel.witness(passSession) } ?: break
            when (witnessed) {
                is Witnessed.Place, is Witnessed.Answered -> {
                    log("sites open: the tunnel carries, measuring through the VPN")
                    return true
                }
                is Witnessed.Off -> {
                    log("sites open: the witness is not the tunnel's here (${witnessed.why.name}) — no readiness check, measuring")
                    return true
                }
                is Witnessed.Interrupted -> interrupt(witnessed.why)
                is Witnessed.Silent -> attempt++
            }
        }
        log("sites open: the tunnel never answered — measuring through the VPN anyway, and the failures are the answer")
        return false
    }

    // Only answers that break the road or the session abort the pass; a desk that fails to measure
    // one site yields a failed row and the pass goes on.
    private suspend fun throughMeasure(target: ResourceTarget, serverID: Long): ResourceResult {
        val tunnel = line ?: interrupt("no line")
        return when (val answer = tunnel.site(target.targetID, target.url, passSession)) {
            is MeasureAnswer.Refused -> when (val why = answer.why) {
                MeasureRefusal.OutsideTunnel -> outsideRow(target, serverID)
                MeasureRefusal.TimedOut, MeasureRefusal.Failed, MeasureRefusal.BadQuestion ->
                    ResourceResult(
                        serverID, target.targetID, false, "tcp", 0L, 0L, 0L, 0L, 0L, "",
                        "no answer from the tunnel's desk (${why.name})", now(),
                    )
                else -> interrupt(why.name)
            }
            is MeasureAnswer.Measured -> when (val failure = answer.result.failure) {
                // The road itself broke: an interruption, not a measurement.
                TunnelFailure.SessionEnded, TunnelFailure.Cancelled, TunnelFailure.NetworkChanged ->
                    interrupt(failure!!.word)
                else -> resultOf(target, serverID, answer.result)
            }
        }
    }

    // Answered results take their verdict from the status code and target; unanswered ones keep
    // the failing phase only when it is dns, tcp, tls or http, so an empty phase becomes "tcp".
    private fun resultOf(target: ResourceTarget, serverID: Long, result: TunnelFetchResult): ResourceResult =
        if (result.answered) {
            val verdict = ResourceVerdict.evaluate(result.statusCode, target)
            ResourceResult(
                serverID, target.targetID, verdict.ok, verdict.phase,
                result.dnsMs, result.tcpMs, result.tlsMs, result.ttfbMs,
                result.statusCode.toLong(), result.resolvedIP, "", now(),
            )
        } else {
            val phase = result.phase.takeIf { it == "dns" || it == "tcp" || it == "tls" || it == "http" } ?: "tcp"
            ResourceResult(
                serverID, target.targetID, false, phase,
                result.dnsMs, result.tcpMs, result.tlsMs, 0L, 0L, "",
                "through the tunnel: ${result.failure?.word ?: "no answer"}", now(),
            )
        }

    /** A site outside the tunnel in this mode: its last direct result stands in. */
    private fun outsideRow(target: ResourceTarget, serverID: Long): ResourceResult {
        // lastFinished comes before sweep so that a running direct pass's partial table is not
        // used.
        val known = (lastFinished ?: sweep)?.rows.orEmpty()
            .firstOrNull { it.target.targetID == target.targetID }?.result
        return ResourceResult(
            serverID, target.targetID, known?.ok ?: false, known?.phase ?: "skipped",
            0L, 0L, 0L, 0L, known?.statusCode ?: 0L, "",
            "outside the tunnel in this mode", now(),
        )
    }

    // The gate runs twice: first without an origin, then, after a place lookup bracketed by two
    // door-tag reads, with the phone's origin; failures are logged and swallowed, cancellation is
    // rethrown.
    private suspend fun report(
        sweepID: String, results: List<ResourceResult>, serverID: Long?, transportProtocol: String?,
        addresses: Boolean, what: String,
    ) {
        // Rows measured outside the tunnel are never sent.
        val sendable = results.filterNot { it.detail == "outside the tunnel in this mode" }
        // Without addresses the rows leave with no resolved IP.
        val reported = if (addresses) sendable
        else sendable.map { it.copy(resolvedIP = "") }
        // The gate decides first without an origin; only its no-origin answer goes on to the lookup.
        val first = ResourceReportGate.verdict(serverID.takeIf { reported.isNotEmpty() }, consentNow(), null)
        // This text must match ResourceReportGate's reason exactly; any other Keep ends the report
        // without a lookup.
        if (first is ResourceReportGate.Verdict.Keep &&
            first.reason != "measured for this screen only — no operator (ASN) is known for this road, and the fleet files rows by it"
        ) {
            log("sites open: $what — kept: ${first.reason}")
            return
        }
        val tagBefore = doorTag()
        val place = try {
            central.call { client -> client.whoamiPlace() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("sites open: $what — Central did not say where the phone is (${e.javaClass.simpleName})")
            // A failed lookup is logged with the same reason text the gate would give.
            log("sites open: $what — kept: measured for this screen only — no operator (ASN) is known for this road, and the fleet files rows by it")
            return
        }
        // The door tags bracketing the lookup must both be the phone's own.
        val tagAfter = doorTag()
        // A tag other than null or "direct", read before or after the lookup, keeps the rows.
        if (!(tagBefore.phonesDoor() && tagAfter.phonesDoor())) {
            log("sites open: $what — kept: the operator was read through a node's front (${tagBefore ?: "none"}, ${tagAfter ?: "none"})")
            return
        }
        val origin = PhoneOrigin.from(place)
        val verdict = ResourceReportGate.verdict(serverID, consentNow(), origin)
        if (verdict is ResourceReportGate.Verdict.Keep) {
            log("sites open: $what — kept: ${verdict.reason}")
            return
        }
        log("sites open: $what — reporting ${reported.size} rows")
        try {
            // The write finishes even if the screen's scope goes away.
            withContext(io + NonCancellable) {
                central.call { client ->
                    client.reportChecks(sweepID, reported, origin, transportProtocol)
                }
            }
            log("sites open: $what — reported")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("sites open: $what — REPORT FAILED (${e.javaClass.simpleName})")
        }
    }

    /** No tag, or the direct door, is the phone's own. */
    private fun String?.phonesDoor(): Boolean = this == null || this == "direct"

    /** The consent verdict, off the main thread; a failure means not-consented. */
    private suspend fun consentNow(): Boolean =
        withContext(io) {
            try {
                sharing()
            } catch (e: Exception) {
                false
            }
        }

    // Kotlin's coroutine CancellationException is this same JVM class, so the throw ends the pass
    // as a cancellation, not a failure; ensureActive throws first when the calling coroutine has
    // just been cancelled.
    private suspend fun interrupt(why: String): Nothing {
        if (throughJob?.isActive == true) log("sites open: the pass through the VPN was interrupted ($why) — the last one stays")
        throughJob?.cancel()
        coroutineContext.ensureActive()
        throw CancellationException("the pass through the VPN was interrupted ($why)")
    }

    private fun throughPersist(sweep: ResourceSweep?) {
        // A pass whose epoch was bumped by noteSession or cancelForRecording must not overwrite
        // the newer state.
        if (throughRunEpoch != throughEpoch) return
        if (sweep == null) { throughSweep = null; return }
        throughSweep = sweep
        throughFinished = sweep
        // Marks the session this pass belongs to, for throughOnScreen and owe().
        throughFor = throughSession?.key
        throughSweeping = false
        throughPasses++
        val off = sweep.rows.count { it.result?.detail == "outside the tunnel in this mode" }
        // Failures list as "#id:phase", e.g. "#12:tls"; outside rows are counted apart and never
        // listed as shut.
        val shut = sweep.rows
            .filter { it.result?.ok == false && it.result?.detail != "outside the tunnel in this mode" }
            .joinToString(", ") { row -> "#${row.target.targetID}:${row.result?.phase}" }
        log(
            "sites open: ${sweep.okCount} of ${sweep.total} open through the VPN" +
                (if (off == 0) "" else " · $off off it in this mode") +
                (if (shut.isNotEmpty()) " · shut: $shut" else ""),
        )
    }

    private fun persist(sweep: ResourceSweep?) {
        // A pass that finished after a newer one started is not ours.
        if (runEpoch != epoch) return
        if (sweep == null) { this.sweep = null; return }
        this.sweep = sweep
        lastFinished = sweep
        isSweeping = false
        val offenders = sweep.rows.filter { it.result?.ok == false }
            .joinToString(", ") { "#${it.target.targetID} ${it.result?.phase}" }
        log("sites open: ${sweep.okCount} of ${sweep.total} open without the VPN" + if (offenders.isEmpty()) "" else " · shut: $offenders")
    }

    private suspend fun targets(): List<ResourceTarget> {
        // Marks that the coordinator reached the target list; go() uses it to tell a held run from
        // an empty one.
        asked = true
        return targetsFor(key)
    }

    private suspend fun throughTargets(node: Long): List<ResourceTarget> {
        // Any real node is used directly; only -1 falls back to the watched list key, then to the
        // Refresh key.
        if (node != -1L) return targetsFor(node)
        val listed = listKey() ?: refreshKey ?: run {
            log("sites open: no fleet node to ask for the target list — nothing to measure through the home node")
            return emptyList()
        }
        return targetsFor(listed)
    }

    private suspend fun targetsFor(node: Long): List<ResourceTarget> {
        // The country is looked up on every call; a cached list is used only if its country
        // matches, null matching null, and it was fetched under CACHE_FOR (1 day) ago.
        val cached = withContext(io) { cache.read(node) }
        return central.call { client ->
            val country = country(client)
            cached?.takeIf { it.country == country && it.fetchedAt.age() < CACHE_FOR }?.targets
                ?: client.checkTargets(node, country).also { fresh ->
                    withContext(io) { cache.write(node, CachedTargets(fresh, now(), null, country)) }
                }
        }
    }

    /** The country Central sees the phone in; null when it cannot say. */
    private suspend fun country(client: CentralClient): String? = try {
        // When the lookup fails, the country is null and checkTargets is asked with no country.
        client.whoamiPlace().countryCode
    } catch (ce: CancellationException) {
        // A CancellationException not caused by this coroutine's own cancellation is treated like
        // any other failure.
        coroutineContext.ensureActive()
        null
    } catch (e: Exception) {
        null
    }

    private fun go(key: Long?, force: Boolean, why: String) {
        // Without a node there is nothing to read; no state changes and nothing is logged as
        // measured.
        if (key == null) {
            log("sites open: no node list has arrived yet, so there is no target list to read")
            return
        }
        val mine = ++epoch
        runEpoch = mine
        inFlight = true
        this.key = key
        asked = false
        isSweeping = true
        // Progress from a pass whose epoch is stale is dropped.
        engine.onProgress = { partial -> if (mine == epoch) sweep = partial }
        log("sites open: measuring without the VPN — $why")
        job = scope.launch {
            var finished: ResourceSweep? = null
            try {
                finished = coordinator.run(DIRECT, force)
            } finally {
                if (mine == epoch) {
                    inFlight = false
                    isSweeping = false
                    // A pass that ends without a sweep puts back the last finished table in place
                    // of its partial rows.
                    if (finished == null) sweep = lastFinished
                }
            }
            if (mine != epoch) return@launch
            // The coordinator returned without asking for targets, which is logged as the floor
            // holding it.
            if (!asked) log("sites open: held — the last pass began under 30 s ago")
            else if (finished == null) log("sites open: nothing was measured")
        }
    }

    companion object {
        /**
         * The server ID of the pass without the VPN and of each through row's baseline.
         */
        const val DIRECT = 0L
        const val CONCURRENCY = 4
        const val THROUGH_CONCURRENCY = 4

        const val READINESS_BUDGET_MS = 10_000L
        const val READINESS_PAUSE_MS = 2_000L
        const val READINESS_ATTEMPTS = 5

        /** Added to the owed wait so it lands past the floor. */
        private const val OWED_MARGIN_MS = 100L

        private const val TAG = "ValsaLiaUI"

        /**
         * RETURN_FLOOR limits direct re-measuring on screen entry; THIS_SESSION sets when the
         * direct table counts as fresh in summary; AUTO_FLOOR is the through gate's floor.
         */
        val RETURN_FLOOR: Duration = 1.hours
        val CACHE_FOR: Duration = 1.days
        val THIS_SESSION: Duration = 1.hours
        val AUTO_FLOOR: Duration = 30.seconds

        /** The return floor for the THROUGH-VPN pass. */
        val THROUGH_RETURN_FLOOR: Duration = 10.minutes

        /** Debug lever: while it answers true, automatic through-VPN passes hold. */
        @Volatile
        internal var debugAutoHeld: (() -> Boolean)? = null
    }

    // Measured from the sweep's start, not its end.
    private fun age(s: ResourceSweep): Duration = s.startedAt.age()

    /** The age reads only the injected clock. */
    private fun Instant.age(): Duration {
        // Seconds and nanoseconds are added separately, so precision is kept; a start later than
        // now() gives a negative age.
        val between = java.time.Duration.between(this, now())
        return between.seconds.toDuration(DurationUnit.SECONDS) +
            between.nano.toDuration(DurationUnit.NANOSECONDS)
    }
}
