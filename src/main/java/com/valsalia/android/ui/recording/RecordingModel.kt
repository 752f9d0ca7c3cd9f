package com.valsalia.android.ui.recording

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.tunnel.RecordingAnswer
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.journal.LogSendModel
import com.valsalia.core.engines.RoadProbe
import com.valsalia.core.logic.RecordingClock
import com.valsalia.core.models.RecordingJournal
import com.valsalia.core.models.TrafficRecording
import com.valsalia.core.storage.RecordingStore
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The state, the clock and the finishing of one traffic recording, kept apart from the
 * screen that shows it.
 */
class RecordingModel(
    internal val scope: CoroutineScope,
    internal val files: RecordingFiles,
    internal val facts: RecordingFacts,
    var allowed: () -> Boolean = { false },
    internal val legs: (suspend () -> String?) -> RoadProbe.Legs,
    send: (() -> String?, () -> Unit) -> LogSendModel,
    private val say: (String) -> Unit,
    internal val io: CoroutineDispatcher,
    internal val clock: () -> Instant = { Instant.now() },
    internal val probe: (RoadProbe.Legs) -> RoadProbe = { RoadProbe(it) },
    private val checks: Checks = Checks.NONE,
    internal val timeZone: ZoneId = ZoneId.systemDefault(),
    internal val notices: Notices = Notices.NONE,
) {
    var phase by mutableStateOf<Phase>(Phase.Idle)
        internal set

    var secondsLeft by mutableStateOf(0)
        private set

    /** The document of the last finished recording, or null. */
    var document by mutableStateOf<String?>(null)
        internal set

    /** Whether the consent question is on screen. */
    var consentAsked by mutableStateOf(false)
        private set

    /** Whether the notice that the account's id is unknown is on screen. */
    var unnamedAsked by mutableStateOf(false)
        private set

    // The send model reads the document lazily, and dismissing its sheet cancels a finishing.
    val send: LogSendModel = send({ document }, ::sheetDismissed)

    /** The instant the recording ends at, present only while one is running. */
    val endsAt: Instant?
        get() = (phase as? Phase.Recording)?.let { TrafficRecording.deadline(it.startedAt) }

    val isRecording: Boolean
        get() = phase is Phase.Recording

    /** Whether a recording, or its finishing, holds the account checks off. */
    val holdsChecks: Boolean
        get() = phase is Phase.Recording || recordingFinishing

    private var tick: Job? = null

    /** The epoch of the mark the running recording was written under. */
    private var markEpoch = 0.0

    /** What the last account report said: whether it may record, and its id. */
    private var accountMay = false
    private var accountHeard = false
    private var accountID: Long? = null

    // Whether the tunnel has reported at least once.
    private var heard = false
    private var tunnelUp = false

    /**
     * A join is owed: the tunnel came up while the mark was still being written, or while
     * an ask was still out.
     */
    private var reaskOwed = false

    /** The last-seen tunnel state, to react only to changes. */
    private var lastUp: Boolean? = null

    /**
     * Which start's ask is in question: an answer that lands after another start or a
     * finish is ignored.
     */
    private var recordingID = 0

    /** Whether the running recording's mark is on disk, written here or found by a restore. */
    private var markWritten = false

    /** A join was asked for the recording that is running — once per recording. */
    private var askedOnConnected = false

    /** A join ask is out and has not answered yet. */
    private var startInFlight = false

    /** The tunnel joined the running recording. */
    internal var joined = false

    internal var tunnelWasUp = false

    /** A finish is under way; the checks stay held until [finishEnded]. */
    private var recordingFinishing = false

    /** The stop ask of the last finish. */
    private var stopping: Job? = null

    // Awaits the stop and reads the journal; cancelled by a new start, a sign-out or a sheet
    // dismissal.
    private var finishing: Job? = null

    /** A restore was put off until the account and the tunnel have been heard from. */
    private var owedRestore = false

    /** Bumped whenever a finishing is cancelled or superseded. */
    internal var finishGeneration = 0

    /**
     * Bumped by every restore, start, finish and sign-out; a restore that lands after a
     * newer one does nothing.
     */
    private var restoreSeq = 0

    /** Whether the screen is shown; set by [whileOnScreen]. */
    private var visible = false

    /** Where join and stop asks go. */
    private var line: RecordingLine? = null

    // While recording a press finishes; with no known account id it shows the notice instead of
    // the consent question.
    fun press() {
        when (phase) {
            is Phase.Recording -> toggle()
            // A press while finishing does nothing.
            is Phase.Finishing -> {}
            Phase.Idle, Phase.Ready -> when {
                !allowed() -> {}
                accountID == null -> unnamed()
                else -> consentAsked = true
            }
        }
    }

    /** Say so, rather than start a recording nobody can match to an account. */
    private fun unnamed() {
        unnamedAsked = true
        log("recording: the account's id is not known — nothing was recorded")
    }

    /** The user has agreed to the consent question.  Re-checked: it may have gone stale. */
    fun consent() {
        // A stray second consent does nothing.
        if (!consentAsked) return
        consentAsked = false
        // Consent can outlive a change of permission or a started recording, so both are checked
        // again.
        if (allowed() && (phase is Phase.Idle || phase is Phase.Ready)) toggle()
    }

    fun declineConsent() {
        consentAsked = false
    }

    fun dismissUnnamed() {
        unnamedAsked = false
    }

    /** Runs while the screen is shown, until it is cancelled. */
    suspend fun whileOnScreen() {
        visible = true
        notices.seen()
        try {
            // Every showing of the screen re-reads the mark on disk.
            restore()
            awaitCancellation()
        } finally {
            visible = false
        }
    }

    /**
     * Take up the mark found on disk: keep running it if it is ours and still has time,
     * finish it if its time is up, or drop it if this account may not hold it.
     */
    fun restore() {
        // A restore while finishing would take up the mark being finished.
        if (phase is Phase.Finishing) return
        val asked = ++restoreSeq
        scope.launch {
            val (epoch, owner) = withContext(io) { files.markEpoch() to files.owner() }
            // A newer restore, or a finish, has taken over since.
            if (asked != restoreSeq || phase is Phase.Finishing) return@launch
            // A mark cannot be judged before the account is known.
            if (epoch != null && !accountHeard) {
                owedRestore = true
                return@launch
            }
            // A mark counts as ours only when its owner stamp names both this mark's epoch and the
            // current account; a stamp left by an earlier mark or another account does not match.
            val ours = owner != null && owner.markEpoch == epoch && owner.account == accountID
            // With no mark on disk this path only takes a running recording back to idle. A mark
            // that is neither ours nor the one already running here falls through and is dropped.
            if (epoch == null ||
                accountMay && (ours || phase is Phase.Recording && markEpoch == epoch)
            ) {
                val at = epoch?.let { RecordingStore.instantOf(it) }
                when (val state = RecordingClock.state(at, clock())) {
                    RecordingClock.State.Idle -> if (phase is Phase.Recording) {
                        phase = Phase.Idle
                        tick?.cancel()
                        notices.gone()
                    }
                    is RecordingClock.State.Recording -> {
                        // Not fresh means the mark is the one already running here, so its join
                        // state is kept. A fresh take-up bumps recordingID, so answers to asks for
                        // any earlier recording are ignored.
                        val fresh = !(phase is Phase.Recording && markEpoch == epoch)
                        if (fresh) {
                            markEpoch = epoch!!
                            recordingID++
                            startInFlight = false
                            askedOnConnected = false
                            joined = false
                            tunnelWasUp = tunnelUp
                            markWritten = true
                            reaskOwed = false
                            notices.running(TrafficRecording.deadline(state.startedAt))
                        }
                        phase = Phase.Recording(state.startedAt)
                        secondsLeft = state.secondsLeft
                        startTicking()
                        // Without a reported, connected tunnel no ask goes out now;
                        // askedOnConnected stays false, so noteTunnelState asks when the tunnel
                        // comes up.
                        if (fresh && tunnelUp && heard) {
                            askedOnConnected = true
                            askToJoin()
                        }
                    }
                    is RecordingClock.State.Expired -> {
                        // Finishing needs the tunnel to have reported first.
                        if (!heard) {
                            owedRestore = true
                            return@launch
                        }
                        finish(state.startedAt, epoch!!, state.endedAt)
                    }
                }
                return@launch
            }
            // Dropping a mark sends a stop ask, so it also waits until the tunnel has reported.
            if (!heard) {
                owedRestore = true
                return@launch
            }
            dropMark(epoch)
        }
    }

    fun noteAccount(mayRecord: Boolean, account: Long?) {
        accountHeard = true
        accountMay = mayRecord
        accountID = account
        // The restore that was held while this account was unknown.
        if (owedRestore) {
            owedRestore = false
            restore()
        }
    }

    fun noteLine(line: RecordingLine) {
        this.line = line
    }

    /** The tunnel's state, as the session reports it. */
    fun noteTunnelState(state: TunnelState) {
        val connected = state is TunnelState.Connected
        tunnelUp = connected
        hear()
        // Repeated reports of the same state do not ask again.
        if (connected == lastUp) return
        lastUp = connected
        // At most one join ask per recording comes from the tunnel coming up, and none once
        // joined.
        if (!connected || phase !is Phase.Recording || joined || askedOnConnected) return
        if (markWritten && !startInFlight) {
            askedOnConnected = true
            askToJoin()
        } else {
            // The mark is not written yet, or an ask is still out: ask once that settles.
            reaskOwed = true
        }
    }

    fun noteTunnelLost() {
        tunnelUp = false
        // Recorded as down, so the next Connected report counts as a change.
        lastUp = false
        hear()
    }

    /** The tunnel has reported; a restore that was owed runs now. */
    private fun hear() {
        heard = true
        if (!owedRestore) return
        owedRestore = false
        restore()
    }

    /** Let go of the signed-out account's recording and everything held for it. */
    fun signedOut() {
        consentAsked = false
        notices.gone()
        send.signedOut()
        // Read before phase is reset to idle below; only the mark that was running here may be
        // erased.
        val claimed = (phase as? Phase.Recording)?.let { markEpoch }

        tick?.cancel(); tick = null
        finishing?.cancel(); finishing = null
        // These bumps make every answer, finish and restore begun before the sign-out do nothing
        // when it lands.
        finishGeneration++; recordingID++; restoreSeq++; startInFlight = false
        markWritten = false; reaskOwed = false
        document = null; phase = Phase.Idle; secondsLeft = 0
        // Releases the checks if a finish was holding them.
        finishEnded()

        owedRestore = false
        // With the account unknown, the next restore that finds a mark waits for noteAccount.
        accountHeard = false; accountMay = false; accountID = null

        scope.launch {
            // Erase only the mark that was shown as running.
            val epoch = withContext(io) { files.markEpoch()?.takeIf { it == claimed } }
                ?: return@launch
            // The tunnel is asked to stop before the mark and its journal are removed.
            stopAsk(epoch)
            withContext(io) {
                files.clearMark()
                forget(epoch)
            }
        }
    }

    /**
     * Drop a mark this account may not hold: clear it, ask the tunnel to stop it, and
     * forget its journal and owner.
     */
    private suspend fun dropMark(epoch: Double) {
        // The mark is cleared before the stop ask and the journal after it.
        phase = Phase.Idle; secondsLeft = 0; tick?.cancel(); notices.gone()
        withContext(io) { files.clearMark() }
        stopAsk(epoch)
        withContext(io) { forget(epoch) }
    }

    /**
     * Forget the journal and the owner stamp of [epoch] — unless another mark is on disk
     * now.  A journal that belongs to some other recording is kept.
     */
    internal fun forget(epoch: Double?) {
        // A failed read counts as no mark, so the journal and owner are still forgotten.
        val now = runCatching { files.markEpoch() }.getOrNull()
        // Another mark was written since; its journal and owner are kept.
        if (now != null && now != epoch) return
        val journal = journalOf()
        // The journal has entries but none for this recording, so it belongs to another one and is
        // kept.
        val another = epoch != null && journal.head != null &&
            journal.forRecording(RecordingStore.instantOf(epoch)).head == null
        if (!another) runCatching { files.deleteJournal() }
        runCatching { files.clearOwner() }
    }

    /** The tunnel's journal on disk, parsed; a missing or unreadable one reads as empty. */
    internal fun journalOf(): RecordingJournal =
        runCatching { files.journalText()?.let { RecordingJournal.parse(it) } }.getOrNull() ?: RecordingJournal.empty

    /** Why the direct legs and the DNS comparison are withheld; nothing here withholds them. */
    internal fun withheldOf(): String? = null

    private fun toggle() {
        if (phase is Phase.Idle || phase is Phase.Ready) {
            start()
            return
        }

        if (phase is Phase.Recording) finish(
            (phase as Phase.Recording).startedAt, markEpoch, clock(),
        )
        // A second tap while finalising does nothing.
    }

    /** The sheet was swiped away while finishing: cancel the finishing and go idle. */
    private fun sheetDismissed() {
        if (phase !is Phase.Finishing) return
        // The generation bump makes the finishing bail at its next check even if the cancellation
        // lands late.
        finishing?.cancel(); finishing = null; finishGeneration++
        phase = Phase.Idle; secondsLeft = 0
        log("recording: finalisation cancelled at the sheet")
        finishEnded()
    }

    private fun askToJoin() {
        if (startInFlight) return
        startInFlight = true
        val id = recordingID
        val answered = {
            answer: RecordingAnswer? ->
            // An answer about a recording that has since been stopped or replaced is ignored.
            if (id == recordingID) {
                startInFlight = false
                val on = answer == RecordingAnswer.On
                if (on) { joined = true; tunnelWasUp = true }
                log(
                    if (on) "recording: the tunnel joined"
                    else "recording: the extension did not join — no tunnel, or no monitor on this road"
                )
                // A join settles any owed re-ask.
                if (on) reaskOwed = false

                // The tunnel came up while this ask was out: ask once more.
                if (!on && reaskOwed && !askedOnConnected && phase is Phase.Recording) {
                    reaskOwed = false; askedOnConnected = true
                    askToJoin()
                }
            }
        }
        val ask = line
        // With no line the ask is answered at once as not joined, which also clears startInFlight.
        if (ask == null) answered(null) else ask.start(markEpoch, answered)
    }

    private fun start() {
        // Taken here so the owner stamp names the account at the press, even if the account
        // changes while the mark is written.
        val withAccount = accountID
        if (withAccount == null) {
            unnamed()
            return
        }

        // A new start supersedes any finishing and restore in flight.
        finishing?.cancel(); finishing = null; finishGeneration++; restoreSeq++
        val at = clock()
        markEpoch = RecordingStore.epochOf(at)
        val epoch = markEpoch
        document = null
        phase = Phase.Recording(at)
        // Shown until the first tick replaces it with the clock's count from the mark.
        secondsLeft = TrafficRecording.maxSeconds
        val id = ++recordingID
        startInFlight = false
        askedOnConnected = false
        joined = false
        tunnelWasUp = tunnelUp
        markWritten = false
        reaskOwed = false

        scope.launch {
            val running = withContext(io) {
                val wrote = runCatching { files.writeMark(at) }.isSuccess
                // The owner is stamped only when the mark itself was written.
                if (wrote) runCatching { files.writeOwner(RecordingOwner(epoch, withAccount)) }
                wrote
            }
            // A stop, a sign-out or a newer start bumped recordingID during the write; this start
            // is then abandoned.
            if (id != recordingID) return@launch // Stopped or restarted while we wrote

            if (!running) {
                phase = Phase.Idle
                secondsLeft = 0
                log("recording: the mark could not be written — nothing was recorded")
                return@launch
            }

            // Only from here may a tunnel that comes up send its own join ask.
            markWritten = true
            notices.running(TrafficRecording.deadline(at))
            log("recording started")
            // The checks are held only once the mark is on disk.
            checks.recordingStarted()
            askToJoin()
            startTicking()
        }
    }

    /** Counts the recording down once a second against the mark on disk. */
    private fun startTicking() {
        // Only one ticker runs at a time.
        tick?.cancel()
        tick = scope.launch {
            while (isActive) {
                // The first read of the mark comes a second after starting.
                delay(1000)

                val epoch = withContext(io) { files.markEpoch() }
                // Cancelled during the read: the result must not move the phase.
                if (!isActive) return@launch
                val at = epoch?.let { RecordingStore.instantOf(it) }
                when (val state = RecordingClock.state(at, clock())) {
                    is RecordingClock.State.Expired ->
                        {
                            finish(state.startedAt, epoch!!, state.endedAt)
                            return@launch
                        }
                    // Gone from disk: cleared, replaced, or erased out from under us.
                    RecordingClock.State.Idle -> {
                        phase = Phase.Idle
                        notices.gone()
                        return@launch
                    }
                    is RecordingClock.State.Recording -> secondsLeft = state.secondsLeft
                }
            }
        }
    }

    private fun finish(startedAt: Instant, epoch: Double, stoppedAt: Instant) {
        // Cancelling the ticker first keeps it from calling finish again for the same mark.
        tick?.cancel(); tick = null

        // A restore that lands after this is about a recording that has ended.
        restoreSeq++
        phase = Phase.Finishing("Stopping the tunnel's half…")
        secondsLeft = 0
        send.open()
        // Any join ask still out for this recording is now ignored when it answers.
        val id = ++recordingID
        startInFlight = false

        if (tunnelUp) tunnelWasUp = true

        // The checks stay held until the finishing ends.
        recordingFinishing = true
        finishing?.cancel()
        val generation = ++finishGeneration

        // Stopped before the deadline, or stopped in view: the running notice goes now.
        val early = stoppedAt.isBefore(TrafficRecording.deadline(startedAt))
        val byDeadline = !early
        if (early || visible) notices.gone()

        // Kept as a deferred so the finishing below can wait for the stop's answer.
        val stopped = scope.async {
            // The over notice is shown only when this mark's claim succeeds; the NONE notices
            // never claim.
            val claimed = withContext(io) { claimedEpoch(epoch) }
            val answer = stopAsk(epoch)
            // If another recording began while the stop was out, its notice is left alone.
            if (id == recordingID) {
                if (byDeadline && !visible) {
                    if (claimed) notices.over()
                } else notices.gone()
            }
            log(RecordingWords.stopped(
                Duration.between(startedAt, stoppedAt).seconds,
                answer == RecordingAnswer.Stopped,
                answer == RecordingAnswer.AnotherRecording,
            ))
            answer
        }
        stopping = stopped
        // The journal is read and the roads checked only after the tunnel has answered the stop.
        finishing = scope.launch { finishRecording(this@RecordingModel, stopped, generation, startedAt, stoppedAt) }
    }

    /**
     * Claims the notice for [epoch], then clears the mark whatever the claim did.
     *
     * A claim that throws counts as not won; a failing clear is ignored.
     */
    private fun claimedEpoch(epoch: Double): Boolean {
        val won = runCatching { notices.claim(epoch) }.getOrDefault(false)
        // Runs after any claim outcome, and its own failure does not change the result.
        runCatching { files.clearMark() }
        return won
    }

    /** Releases the checks held for a finishing, once. */
    internal fun finishEnded() {
        // Several paths call this; checks.finishEnded runs once per finishing.
        if (!recordingFinishing) return
        recordingFinishing = false
        checks.finishEnded()
    }

    private suspend fun stopAsk(epoch: Double): RecordingAnswer? {
        val asker = line ?: return null

        val answer = CompletableDeferred<RecordingAnswer?>()
        // Suspends until the line calls back, with a null answer when the line gives none.
        asker.stop(epoch, answer::complete)
        return answer.await()
    }

    private fun log(line: String) {
        // Logging runs on io so say never blocks the caller.
        scope.launch(io) { say(line) }
    }

    /** The recording's notification. */
    interface Notices {
        fun running(endsAt: Instant)
        fun over()
        fun gone()
        fun seen()
        fun clearClaims()
        fun claim(epoch: Double): Boolean

        companion object {
            val NONE: Notices = object : Notices {
                override fun running(endsAt: Instant) {}
                override fun over() {}
                override fun gone() {}
                override fun seen() {}
                override fun clearClaims() {}
                override fun claim(epoch: Double) = false
            }
        }
    }

    /** The account checks a recording holds off. */
    interface Checks {
        fun recordingStarted()
        fun finishEnded()

        companion object {
            val NONE: Checks = object : Checks {
                override fun recordingStarted() {}
                override fun finishEnded() {}
            }
        }
    }

    sealed interface Phase {
        data object Idle : Phase
        data object Ready : Phase
        data class Recording(val startedAt: Instant) : Phase
        data class Finishing(val progress: String) : Phase
    }
}
