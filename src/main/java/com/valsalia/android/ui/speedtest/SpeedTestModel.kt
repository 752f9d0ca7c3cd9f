package com.valsalia.android.ui.speedtest

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.journal.Journal
import com.valsalia.android.tunnel.MeasureAnswer
import com.valsalia.android.tunnel.MeasureRefusal
import com.valsalia.android.ui.measure.TunnelMeasureLine
import com.valsalia.core.engines.SpeedTestEngine
import com.valsalia.core.engines.SpeedTestProgress
import com.valsalia.core.engines.SpeedTestStage
import com.valsalia.core.engines.SpeedTestTransport
import com.valsalia.core.engines.UnreadableSpeedTestURL
import com.valsalia.core.logic.ConnectionDetails
import com.valsalia.core.logic.LatencySummary
import com.valsalia.core.logic.SpeedTestContext
import com.valsalia.core.logic.SpeedTestFacts
import com.valsalia.core.logic.SpeedTestReportGate
import com.valsalia.core.logic.Volume
import com.valsalia.core.models.PhoneOrigin
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.SpeedTestConfig
import com.valsalia.core.models.SpeedTestRun
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One speed test on the screen: the live dial, the finished run, and whether
 * the run is reported to Central.
 */
class SpeedTestModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    private val link: SpeedTestLink,
    /** New direct transport per run. */
    private val newTransport: () -> SpeedTestTransport = { OkHttpSpeedTestTransport() },
    /** The debug byte ceiling ([SpeedTestCeiling]), if any. */
    internal val cap: () -> Long? = { SpeedTestCeiling.debugCap?.invoke() },
    private val log: (String) -> Unit = { Journal.say(TAG, it) },
    /** The dispatcher blocking calls run on. */
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /**
     * The tunnel's answer to "what are you carrying right now". Null when the
     * running build cannot answer at all — a run is then not measured through
     * the tunnel.
     */
    private val line: TunnelMeasureLine? = null,
    /** The transport a run through the tunnel rides. */
    private val newTunnelTransport: (TunnelMeasureLine, Long, Int, Long) -> TunnelSpeedTestTransport =
        { l, s, e, t -> TunnelSpeedTestTransport(l, s, e, t) },
    /** The consent the phone actually holds — asked again when the run is filed.
     *  Default: no consent. */
    private val sharing: () -> Boolean = { false },
    /** The data plane's own tag for the door it publishes — read on both sides
     *  of the operator call. */
    private val doorTag: () -> String? = { "direct" },
) {
    /** The live session the dial shows. Pushed by the screen. */
    var session by mutableStateOf(SpeedTestSession.None)
        private set
    var config by mutableStateOf(SpeedTestConfig.fallback)
        private set
    var configReceived by mutableStateOf(false)
        private set
    var run by mutableStateOf<SpeedTestRun?>(null)
        private set

    /** Where the report stands — "sent" only once Central has accepted it. */
    var outcome by mutableStateOf<SpeedTestOutcome?>(null)
        private set

    /** The measured road: the phone's own line, a tunnel, or a refusal. */
    var road by mutableStateOf<SpeedTestRoad>(SpeedTestRoad.PhoneLine)
        private set

    /** Which stage is running right now; null when idle. */
    var stage by mutableStateOf<SpeedTestStage?>(null)
        private set

    /** The reading the number shows during a run. */
    var liveBps by mutableDoubleStateOf(0.0)
        private set

    /** The latest download reading. */
    var liveDownBps by mutableDoubleStateOf(0.0)
        private set

    var liveUpBps by mutableDoubleStateOf(0.0)
        private set
    var liveIdle by mutableStateOf<LatencySummary?>(null)
        private set
    var liveDown by mutableStateOf<LatencySummary?>(null)
        private set
    var liveUp by mutableStateOf<LatencySummary?>(null)
        private set
    var liveBytes by mutableLongStateOf(0L)
        private set
    var liveSeconds by mutableDoubleStateOf(0.0)
        private set

    /** The totals each leg reached. */
    var liveDownBytes by mutableLongStateOf(0L)
        private set
    var liveUpBytes by mutableLongStateOf(0L)
        private set

    /** Asked before a run on an expensive link. */
    var confirmCellular by mutableStateOf(false)
        private set

    /** Where Central saw the phone from. */
    var place by mutableStateOf<PublicPlace?>(null)
        private set

    /** Whether the Details sheet is open. */
    var showDetails by mutableStateOf(false)
        private set

    // A run counts as going exactly while a stage is set, from the press until the run's coroutine
    // clears it.
    val running: Boolean get() = stage != null

    /** Whether the road in force this moment is the tunnel. */
    val inTunnelNow: Boolean
        get() = run?.inTunnel ?: when (road) {
            is SpeedTestRoad.NotMeasured -> true
            is SpeedTestRoad.Tunnel -> running || session.up
            // Before a run exists, the phone line counts as "not the tunnel" only once the road is
            // settled. While the press is still deciding, the dial follows the session, so a press
            // on an up tunnel does not flash "phone line" first.
            SpeedTestRoad.PhoneLine -> if (running && !deciding) false else session.up
        }

    /** True while the road is still being decided at press-time. */
    private var deciding by mutableStateOf(false)

    /** The session a press measured. */
    private var pressedOn by mutableStateOf(SpeedTestSession.None)

    /** The exit network the tunnel transport reported for the run, if any. */
    private var exit by mutableStateOf<PublicPlace?>(null)

    /** Whether the tunnel road broke under the run. */
    var runInterrupted by mutableStateOf(false)
        private set

    /** Whether the tunnel transport reported the run as missed. */
    var runMissed by mutableStateOf(false)
        private set

    /** The config the current run was pressed with. */
    var runConfig by mutableStateOf<SpeedTestConfig?>(null)
        private set

    /** Whether that config was served by Central. */
    var runConfigReceived by mutableStateOf(false)
        private set

    /** The debug ceiling as last read. */
    private var heldCap by mutableStateOf<Long?>(null)

    /** The byte ceiling a run is measured under: the config, held by the debug ceiling. */
    val ceiling: Long
        get() = SpeedTestCeiling.capped(config, heldCap).byteCeiling

    // Integer division rounds down: a 104857600-byte ceiling reads 100, and 157286399 bytes reads
    // 149.
    val ceilingMB: Long get() = ceiling / MB

    /** The measured road, when it is a refusal and no run is going. */
    private val refused: SpeedTestRoad.NotMeasured?
        get() = (road as? SpeedTestRoad.NotMeasured)?.takeIf { !running }

    /** The context line. */
    val scopeFacts: SpeedTestFacts.Scope
        get() {
            val through = inTunnelNow
            // After a run, the scope describes the session the press measured, not whatever the
            // screen now shows.
            val seen = if (run != null) pressedOn else session
            val scope = SpeedTestFacts.scope(
                through,
                seen.nodeText,
                seen.road?.takeIf { it.isNotEmpty() }?.let { ConnectionDetails.name(it) },
                run?.viaRelay ?: session.viaRelay,
                place?.asName,
                if (!through) SpeedTestFacts.placeText(place) else null,
                link.label(),
            )
            // A refusal paints the scope in its own words.
            return refused?.let {
                SpeedTestWords.notMeasuredScope(scope, it.reason, session.homeCarriesOnlyItself)
            } ?: scope
        }

    val dialMiddle: DialMiddle
        get() {
            // Idle: Ready carries whether a finished run is on screen.
            val s = stage ?: return DialMiddle.Ready(run != null)
            val isLeg = s == SpeedTestStage.Download || s == SpeedTestStage.Upload
            return DialMiddle.Running(
                SpeedTestFacts.stageCaption(s),
                if (isLeg) SpeedTestFacts.megabits(liveBps) else null,
                SpeedTestFacts.evidence(liveBytes, liveSeconds),
            )
        }

    val displayedBps: Double
        get() = if (running) liveBps else run?.downBps?.toDouble() ?: 0.0

    /** The dial's full scale, wide enough for every reading shown. */
    val scaleMax: Double
        get() = SpeedTestFacts.dialMax(maxOf(displayedBps, liveDownBps, liveUpBps))

    val downLeg: SpeedTestFacts.Leg
        get() = SpeedTestFacts.leg(run?.downBps?.toDouble() ?: liveDownBps, run?.downBytes ?: liveDownBytes, run?.downStop)

    val upLeg: SpeedTestFacts.Leg
        get() = SpeedTestFacts.leg(run?.upBps?.toDouble() ?: liveUpBps, run?.upBytes ?: liveUpBytes, run?.upStop)

    val liveLeg: SpeedTestStage?
        get() = stage?.takeIf { it == SpeedTestStage.Download || it == SpeedTestStage.Upload }

    val idlePing: SpeedTestFacts.Ping get() = SpeedTestFacts.ping(run?.idle ?: liveIdle)
    val downPing: SpeedTestFacts.Ping get() = SpeedTestFacts.ping(run?.down ?: liveDown)
    val upPing: SpeedTestFacts.Ping get() = SpeedTestFacts.ping(run?.up ?: liveUp)

    val pingNote: String get() = SpeedTestWords.pingNote(inTunnelNow)
    val addressLabel: String get() = SpeedTestWords.addressLabel(inTunnelNow)
    val addressText: String get() = run?.seenAddress ?: "—"

    /** The Details sheet's rows. */
    val facts: List<SpeedTestFact>
        get() {
            val through = inTunnelNow
            val network = SpeedTestWords.networkText(if (through) exit else place)
            val node = if (run != null) pressedOn.node else session.node
            return listOf(
                SpeedTestFact("Tunnel", SpeedTestWords.tunnelText(run, session.up, node, refused != null)),
                SpeedTestFact("Device", link.device()),
                SpeedTestFact(SpeedTestWords.networkLabel(through), network ?: "—"),
                SpeedTestFact("Link", link.label()),
                SpeedTestFact(addressLabel, addressText),
                SpeedTestFact("Internal IP", link.internalAddress() ?: "—"),
            )
        }

    // The outcome is passed only while a run is shown, so a stale outcome never reaches the footer
    // of an empty dial.
    val footer: List<String> get() =
        SpeedTestWords.footer(run?.let { outcome }, run != null, running, ceilingMB.toInt())

    // ── In: the screen's lifecycle ──────────────────────────────────────────

    /** The currently observed tunnel session — pushed from the screen. */
    fun noteSession(now: SpeedTestSession) {
        // Equal pushes are ignored, so a repeated session never resets a settled refusal.
        if (session == now) return
        session = now
        // A settled refusal was about the old session: back to measuring.
        if (!running && road is SpeedTestRoad.NotMeasured) road = SpeedTestRoad.PhoneLine
    }

    fun opened() {
        screenJob?.cancel()
        // The previous screen job is cancelled first, so a second opened() cannot leave two loads
        // writing config and place.
        screenJob = scope.launch {
            // The debug ceiling is read off the main dispatcher.
            heldCap = withContext(io) { openedCap() }
            loadConfig()
            // Enrichment, never a gate: the measurement works without it.
            place = try {
                central.call { it.whoamiPlace() }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                null
            }
        }
    }

    private suspend fun loadConfig() {
        val served = try {
            central.call { it.speedTestConfig() }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        }
        // Keep the current config on every failure.
        if (served != null) {
            config = served
            configReceived = true
            log("speed test: config served — ${served.byteCeiling / MB} MB, ${served.streams} streams")
        } else {
            log("speed test: Central did not answer with a config — using the built-in one (${config.byteCeiling / MB} MB)")
        }
    }

    fun start() {
        // A second press during a run or a pending cellular ask does nothing.
        if (running || confirmCellular) return
        // On an expensive link the user is asked first.
        if (link.isExpensive()) {
            confirmCellular = true
            return
        }
        measure()
    }

    fun confirm() {
        if (!confirmCellular) return
        confirmCellular = false
        measure()
    }

    fun decline() {
        confirmCellular = false
    }

    /** Opens the Details sheet. */
    fun openDetails() {
        showDetails = true
    }

    fun closeDetails() {
        showDetails = false
    }

    private var job: Job? = null
    /** The screen's own job: opened() starts it, left() cancels it. */
    private var screenJob: Job? = null
    /** Per-run token; bumped before cancelling so a late finish never paints over a newer state. */
    internal var epoch = 0
        private set
    /** Bumped on sign-out; a run pressed under an older account is not reported. */
    internal var accountEpoch = 0
        private set
    /** The run last handed to [file], so each run is filed once. */
    private var filedRunID: String? = null

    /** What a finished run is filed with. */
    private class Filing(
        val run: SpeedTestRun,
        val mine: Int,
        val account: Int,
        val since: Int,
        val home: Boolean,
        val configReceived: Boolean,
        val sharingServed: Boolean,
        val interrupted: Boolean,
        val missed: Boolean,
        val atStart: SpeedTestContext,
    )

    private fun measure() {
        /**
         * Every press takes a new epoch. Progress ticks, the finish and the filed outcome of an
         * older press compare against it and drop themselves.
         */
        epoch += 1
        val mine = epoch
        resetLive()
        run = null
        outcome = null
        exit = null
        stage = SpeedTestStage.IdlePing
        // The network the run was pressed on — captured before any packet moves.
        val networkType = link.label()
        val origin = PhoneOrigin.from(place)
        // The road is decided per run, inside the task; until then the dial
        // says it is deciding what to measure.
        val pressedOn = session
        this@SpeedTestModel.pressedOn = pressedOn
        road = SpeedTestRoad.PhoneLine
        /**
         * The road is resolved only when the pressed session is up, so only then is there anything
         * to decide.
         */
        deciding = pressedOn.up
        /**
         * The config is captured at press, so a later loadConfig cannot change the run already
         * going.
         */
        val pressedConfig = config
        runConfig = pressedConfig
        runConfigReceived = configReceived
        runInterrupted = false
        runMissed = false
        /**
         * With no tunnel line, 0 is passed along. It is used only when a tunnel transport is
         * built, and that needs a line.
         */
        val since = line?.epochNow ?: 0
        // The account the press was made under — a late finish must not be
        // reported under a newer one.
        val account = accountEpoch

        job = scope.launch {
            // The debug ceiling is read again at press, so a change made since the screen opened
            // applies to this run.
            val held = withContext(io) { measureHeldCap() }
            heldCap = held
            // A road that cannot be answered for is a refusal, never a fallback
            // to somewhere else.
            val road = if (pressedOn.up) resolveRoad(pressedOn, since) else SpeedTestRoad.PhoneLine
            // resolveRoad suspends, so a newer press or a leave may have bumped the epoch
            // meanwhile. This run must then touch nothing.
            if (mine != epoch) return@launch   // a stale run must not paint over a new screen
            deciding = false
            this@SpeedTestModel.road = road
            if (road is SpeedTestRoad.NotMeasured) {
                // Nothing was measured, so nothing is filed; the stage clears
                // with the refusal.
                this@SpeedTestModel.job = null
                stage = null
                log(
                    "speed test: not measured through the VPN (${road.reason.name})" +
                        " — the phone's own line is not measured in its place",
                )
                return@launch
            }
            val capped = SpeedTestCeiling.capped(pressedConfig, held)
            log(
                "speed test: started — ceiling ${capped.byteCeiling / MB} MB, " +
                    "${capped.streams} streams on $networkType" +
                    (if (road is SpeedTestRoad.Tunnel) " through ${road.rungWord} (session ${road.session})" else "") +
                    (if (capped.byteCeiling < pressedConfig.byteCeiling) " (held there by the debug ceiling)" else ""),
            )
            // The inner try retries once, on the built-in config, only for an unreadable served
            // URL. Any other failure falls through to the outer catches.
            val result = try {
                try {
                    once(capped, road, since, mine, networkType, origin)
                } catch (unreadable: UnreadableSpeedTestURL) {
                    // The served config names something this build cannot read,
                    // so the built-in one runs instead.
                    log("speed test: the served config names a ${unreadable.key} this build cannot read — running the built-in one")
                    // The built-in config replaces the served one for later presses too, until the
                    // screen is opened again.
                    config = SpeedTestConfig.fallback
                    configReceived = false
                    runConfig = SpeedTestConfig.fallback
                    runConfigReceived = false
                    val fallbackCapped = SpeedTestCeiling.capped(SpeedTestConfig.fallback, held)
                    once(fallbackCapped, road, since, mine, networkType, origin)
                }
            } catch (cancelled: CancellationException) {
                // If this coroutine itself was cancelled, this rethrows. Otherwise the
                // cancellation came from inside the run, such as a transport giving up, and the
                // run ends as cut short with no result.
                coroutineContext.ensureActive()
                log("speed test: the run was cut short (${cancelled.javaClass.simpleName})")
                null
            } catch (error: Exception) {
                // Only the exception's class is logged, never its message.
                log("speed test: the run failed (${error.javaClass.simpleName})")
                null
            }
            // Same guard after the engine: a finish from an older press must not clear a newer
            // run's stage.
            if (mine != epoch) return@launch
            this@SpeedTestModel.job = null
            stage = null
            if (result == null) return@launch
            // A refusal that settled mid-run: the run is dropped and the refusal
            // painted instead.
            (result.transport as? TunnelSpeedTestTransport)?.notMeasured?.let { reason ->
                this@SpeedTestModel.road = SpeedTestRoad.NotMeasured(reason)
                log("speed test: not measured through the VPN ($reason) — the phone's own line is not measured in its place")
                return@launch
            }
            // When the tunnel transport settles a refusal mid-run, the block above returns early.
            // The run is then neither shown nor filed.
            val transport = result.transport as? TunnelSpeedTestTransport
            exit = transport?.exit
            // A road that moved under the run counts as interrupted, the same as an ended session.
            runInterrupted = transport?.let { t ->
                t.interrupted != null || t.roadMoved != null
            } ?: false
            runMissed = transport?.missed ?: false
            run = result.run
            log(doneLine(result.run, road, networkType, transport))
            // Filing reads the run flags just set, so they describe this run.
            file(
                Filing(
                    run = result.run,
                    mine = mine,
                    account = account,
                    since = since,
                    home = (road as? SpeedTestRoad.Tunnel)?.home == true,
                    configReceived = runConfigReceived,
                    sharingServed = runConfig?.sharing == true,
                    interrupted = runInterrupted,
                    missed = runMissed,
                    atStart = contextAtPress(road, origin, networkType),
                ),
            )
        }
    }

    /** The context the run was pressed under, on the road it measured. */
    private fun contextAtPress(road: SpeedTestRoad, origin: PhoneOrigin?, networkType: String): SpeedTestContext =
        if (road is SpeedTestRoad.Tunnel) {
            // The fourth field is always null on both roads.
            SpeedTestContext(true, road.session, road.serverID, null, road.transportProtocol, origin?.asn, networkType)
        } else {
            // The phone line has no session, server 0 and an empty protocol.
            SpeedTestContext(false, null, 0L, null, "", origin?.asn, networkType)
        }

    /** Decides the fate of one finished run, once per run, and paints it while the run is current. */
    private fun file(f: Filing) {
        // A run is filed at most once. A second file with the same runID returns before any gate
        // or post.
        if (f.run.runID == filedRunID) return
        filedRunID = f.run.runID
        scope.launch {
            val outcome = fate(f)
            // The outcome is painted only if no newer press or leave happened while the gate and
            // the post ran.
            if (f.mine == epoch) this@SpeedTestModel.outcome = outcome
        }
    }

    /**
     * Keep or send: the gate is asked first without a door fact, and only if
     * that does not already keep the run is Central asked where the phone is now.
     */
    private suspend fun fate(f: Filing): SpeedTestOutcome {
        val atEnd = contextAtEnd(f)
        // The first ask uses the ASN seen at press and no door fact. Central is called for where
        // the phone is now only if this ask does not already keep the run.
        var verdict = gate(f, atEnd.copy(asn = f.atStart.asn), NO_DOOR_YET)
        // Only a Keep from the first ask skips Central. Any other verdict is asked again with the
        // current ASN and the door.
        if (verdict !is SpeedTestReportGate.Verdict.Keep) verdict = operatorNow(f, atEnd)
        if (verdict is SpeedTestReportGate.Verdict.Keep) return kept(verdict.reason)
        // This check comes after the gate, which may suspend on Central. A sign-out during that
        // wait still stops the send.
        if (f.account != accountEpoch) {
            log("speed test: kept: the account that pressed left the phone before the run was sent")
            return SpeedTestOutcome.Kept(SpeedTestReportGate.KeepReason.ContextChanged)
        }
        // Reached only when neither gate ask kept the run and the pressing account is still signed
        // in.
        return post(f.run)
    }

    /** The gate, asked with where Central sees the phone now; no answer keeps the run. */
    private suspend fun operatorNow(f: Filing, atEnd: SpeedTestContext): SpeedTestReportGate.Verdict {
        // The door tag is read before and after the Central call. A tunnel that came up or changed
        // during the call shows in either read.
        val doorBefore = doorTag()
        val now = try {
            central.call { it.whoamiPlace() }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            log("speed test: Central did not say where the phone is now (${error.javaClass.simpleName})")
            // No answer from Central keeps the run rather than sending it with an unknown place.
            return SpeedTestReportGate.Verdict.Keep(SpeedTestReportGate.KeepReason.NoOperator)
        }
        // Both reads around the call must show the phone's own door; otherwise
        // the door is the front one.
        val doorAfter = doorTag()
        // Both reads null or "direct": the later tag, or "none" when it is null. Anything else on
        // either side: "front".
        val door = if (phonesDoor(doorBefore) && phonesDoor(doorAfter)) doorAfter ?: NO_DOOR_RACE else "front"
        return gate(f, atEnd.copy(asn = PhoneOrigin.from(now)?.asn), door)
    }

    // No published door counts as the phone's own, the same as an explicit "direct".
    private fun phonesDoor(tag: String?): Boolean = tag == null || tag == "direct"

    private suspend fun gate(f: Filing, atEnd: SpeedTestContext, door: String): SpeedTestReportGate.Verdict =
        SpeedTestReportGate.verdict(
            f.home,
            consentNow(),
            f.configReceived,
            f.sharingServed,
            f.interrupted,
            f.missed,
            f.atStart,
            atEnd,
            f.run.origin,
            door,
        )

    /** The consent as the phone holds it now; a failed read is no consent. */
    private suspend fun consentNow(): Boolean = withContext(io) {
        // The consent is read on the io dispatcher, since the sharing lambda may block. Any
        // exception counts as no consent, which the gate receives as false.
        try {
            sharing()
        } catch (_: Exception) {
            false
        }
    }

    /** The context as it stands when the run is filed: the phone's own line, or the tunnel session it rides now. */
    private suspend fun contextAtEnd(f: Filing): SpeedTestContext {
        val networkType = link.label()
        val now = session
        val phoneLine = SpeedTestContext(false, null, 0L, null, "", f.atStart.asn, networkType)
        // A session that is down at filing means the run is filed against the phone line.
        if (!now.up) return phoneLine
        // The tunnel is up but this build cannot say which session: the session is marked -1 so it
        // never matches a real one.
        val unknownTunnel = SpeedTestContext(true, null, UNKNOWN_SESSION, null, "", f.atStart.asn, networkType)
        val l = line ?: return unknownTunnel
        // NoSession means the tunnel carries nothing now, which is the phone line. Any other
        // refusal leaves the session unknown.
        return when (val answer = l.session(f.since)) {
            is MeasureAnswer.Refused -> if (answer.why == MeasureRefusal.NoSession) phoneLine else unknownTunnel
            is MeasureAnswer.Measured -> {
                // A home engine has no server: 0, the same as resolveRoad uses.
                val home = answer.result.engine == "home"
                SpeedTestContext(
                    true,
                    answer.session,
                    if (home) 0L else now.serverID ?: 0L,
                    null,
                    answer.result.road.orEmpty(),
                    f.atStart.asn,
                    networkType,
                )
            }
        }
    }

    private fun kept(reason: SpeedTestReportGate.KeepReason): SpeedTestOutcome {
        log("speed test: kept: ${reason.name}")
        return SpeedTestOutcome.Kept(reason)
    }

    private suspend fun post(run: SpeedTestRun): SpeedTestOutcome {
        // NonCancellable: leaving the screen must not abort a report already on
        // its way.
        return try {
            // NonCancellable: once the post starts, leaving the screen or a cancelled scope does
            // not abort it mid-flight.
            val landed = withContext(io + NonCancellable) { central.call { it.reportSpeedTest(run) } }
            // A false answer and any exception both end as NotReported. Only a true answer is
            // Sent.
            if (landed) {
                log("speed test: sent")
                SpeedTestOutcome.Sent
            } else {
                log("speed test: NOT reported — Central refused it or could not be reached")
                SpeedTestOutcome.NotReported
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            log("speed test: NOT reported — Central refused it or could not be reached")
            SpeedTestOutcome.NotReported
        }
    }

    /**
     * The road a run pressed on `seen` measures — or the reason there is none.
     * An answer naming a different road than the press saw is a refusal.
     */
    private suspend fun resolveRoad(seen: SpeedTestSession, since: Int): SpeedTestRoad {
        // A home node that carries only itself has no tunnel road to measure.
        if (seen.homeCarriesOnlyItself) return SpeedTestRoad.NotMeasured(MeasureRefusal.OutsideTunnel)
        // No tunnel line in this build: the run is refused rather than measured on the phone line.
        val l = line ?: return SpeedTestRoad.NotMeasured(MeasureRefusal.NotInThisBuild)
        return when (val answer = l.session(since)) {
            is MeasureAnswer.Refused -> if (answer.why == MeasureRefusal.NoSession) {
                // The tunnel has no session, so the phone's own line is what the press measures.
                SpeedTestRoad.PhoneLine
            } else {
                SpeedTestRoad.NotMeasured(answer.why)
            }

            is MeasureAnswer.Measured -> {
                val facts = answer.result
                // The engine's own refusal, answered as stored.
                val refusal = facts.refusal
                if (refusal != null) {
                    SpeedTestRoad.NotMeasured(refusal)
                } else {
                    val home = facts.engine == "home"
                    // A different road or home flag than the press saw means the session changed
                    // between press and answer.
                    if (facts.road != seen.road || home != seen.home) {
                        // The phone rides a road the press never knew.
                        SpeedTestRoad.NotMeasured(MeasureRefusal.SessionChanged)
                    } else {
                        SpeedTestRoad.Tunnel(
                            answer.session,
                            if (home) 0L else seen.serverID ?: 0L,
                            facts.road.orEmpty(),
                            !home && seen.viaRelay,
                            home,
                        )
                    }
                }
            }
        }
    }

    /** One engine run — through the tunnel or the phone's own line. */
    private suspend fun once(
        capped: SpeedTestConfig,
        road: SpeedTestRoad,
        sinceConfigEpoch: Int,
        mine: Int,
        networkType: String,
        origin: PhoneOrigin?,
    ): Ran {
        val tunnel = road as? SpeedTestRoad.Tunnel
        val transport = if (tunnel != null) {
            // line is non-null here, since resolveRoad returns Tunnel only after reading it.
            newTunnelTransport(
                line!!, tunnel.session, sinceConfigEpoch,
                TunnelSpeedTestTransport.timeoutFor(capped.clamped().phaseSeconds),
            )
        } else {
            newTransport()
        }
        val engine = SpeedTestEngine(transport, capped)   // the byte ceiling rides the config
        val result = engine.run(
            tunnel?.serverID ?: 0L,
            tunnel != null,
            tunnel?.transportProtocol.orEmpty(),
            tunnel?.viaRelay ?: false,
            networkType,
            origin,
        ) { p ->
            // Progress lands on the model's scope; a tick from an older run is dropped.
            scope.launch {
                // Ticks are launched onto the model's scope, so one may land after a newer press
                // or after the stage is cleared. The epoch and stage checks drop it.
                applyIfCurrent(mine, p)
            }
        }
        return Ran(result, transport)
    }

    /** The log line for a finished run. */
    private fun doneLine(run: SpeedTestRun, road: SpeedTestRoad, networkType: String, transport: TunnelSpeedTestTransport?): String {
        val down = "${mbits(run.downBps)} (${Volume.short(run.downBytes)}, ${run.downStop.rawValue})"
        val up = "${mbits(run.upBps)} (${Volume.short(run.upBytes)}, ${run.upStop.rawValue})"
        if (road !is SpeedTestRoad.Tunnel || transport == null) {
            return "speed test done — down $down, up $up · the phone's own line on $networkType"
        }
        val interrupted = transport.interrupted?.let { " · the session ended under it ($it)" } ?: ""
        val moved = transport.roadMoved?.let { " · the road moved under it (${it.word})" } ?: ""
        return "speed test done — down $down, up $up · through ${road.rungWord} on $networkType · " +
            "${transport.summary}$interrupted$moved"
    }

    /** Words for the rung this run actually rode. */
    private val SpeedTestRoad.Tunnel.rungWord: String
        get() = transportProtocol.ifEmpty { if (home) "a home node" else "the tunnel" }

    /** Paints one progress tick. */
    internal fun apply(p: SpeedTestProgress) {
        stage = p.stage
        when (p.stage) {
            SpeedTestStage.IdlePing -> p.latency?.let { liveIdle = it }
            SpeedTestStage.Download -> {
                liveBps = p.bps
                // The per-leg reading keeps its last non-zero value, while liveBps follows every
                // tick, zero included.
                if (p.bps > 0) liveDownBps = p.bps
                p.latency?.let { liveDown = it }
                // A tick with no bytes leaves the evidence and the leg total untouched, so a late
                // empty tick cannot zero them.
                if (p.bytes > 0) { liveBytes = p.bytes; liveSeconds = p.seconds; liveDownBytes = p.bytes }
            }
            SpeedTestStage.Upload -> {
                liveBps = p.bps
                if (p.bps > 0) liveUpBps = p.bps
                p.latency?.let { liveUp = it }
                if (p.bytes > 0) { liveBytes = p.bytes; liveSeconds = p.seconds; liveUpBytes = p.bytes }
            }
            SpeedTestStage.Finishing -> Unit
        }
    }

    /** The app left the screen: cancel a run or a pending cellular ask and clear
     *  what it painted. */
    fun stopped() {
        // Nothing is going, so there is nothing to cancel. Unlike left(), a stop also keeps
        // config, place and the debug ceiling.
        if (!running && !confirmCellular) return
        // running must be read before the stage is cleared below.
        val interrupted = running
        epoch += 1
        job?.cancel()
        job = null
        resetLive()
        run = null
        outcome = null
        exit = null
        runInterrupted = false
        runMissed = false
        runConfig = null
        runConfigReceived = false
        stage = null
        confirmCellular = false
        // The road is reset only for a cancelled run. A settled refusal stays on the dial.
        if (interrupted) {
            road = SpeedTestRoad.PhoneLine
            deciding = false
            log("speed test: cancelled — the app left the screen")
        }
    }

    /** Sign-out: a pending run is no longer reported, and the screen is left. */
    fun signedOut() {
        // The account epoch is bumped before left(). A run whose post is already past the account
        // check still completes, but its outcome is not painted.
        accountEpoch += 1
        left()
    }

    /** Leaving the screen: cancel everything and go back to the empty dial. */
    fun left() {
        // running must be read before the stage is cleared below.
        val interrupted = running
        epoch += 1
        job?.cancel()
        job = null
        screenJob?.cancel()
        screenJob = null
        resetLive()
        run = null
        outcome = null
        stage = null
        road = SpeedTestRoad.PhoneLine
        deciding = false
        exit = null
        confirmCellular = false
        showDetails = false
        place = null
        config = SpeedTestConfig.fallback
        configReceived = false
        runConfig = null
        runConfigReceived = false
        runInterrupted = false
        runMissed = false
        heldCap = null
        if (interrupted) log("speed test: cancelled — the screen was left")
    }

    private fun resetLive() {
        liveBps = 0.0
        liveDownBps = 0.0
        liveUpBps = 0.0
        liveIdle = null
        liveDown = null
        liveUp = null
        liveBytes = 0
        liveSeconds = 0.0
        liveDownBytes = 0
        liveUpBytes = 0
    }

    private fun mbits(bps: Long): String {
        // Examples: 9500000 bps gives "9.5 Mbit/s", and 12340000 bps gives "12 Mbit/s", since
        // readings of 10 and up drop the decimal.
        val m = bps / 1.0e6
        // ROOT locale: always a decimal point, whatever the phone's language.
        return String.format(Locale.ROOT, if (m >= 10) "%.0f Mbit/s" else "%.1f Mbit/s", m)
    }

    private class Ran(val run: SpeedTestRun, val transport: SpeedTestTransport)

    companion object {
        /**
         * 1048576 is 2^20 bytes, the MB used in the ceiling log lines and ceilingMB.
         */
        private const val MB = 1048576L
        /** The door when both reads showed the phone's own door and none was published. */
        private const val NO_DOOR_RACE = "none"
        /** No door fact yet: the gate's first ask, before the operator call. */
        private const val NO_DOOR_YET = ""
        private const val TAG = "ValsaLiaUI"
        private const val UNKNOWN_SESSION = -1L
    }
}
