package com.valsalia.android.ui.update

import android.content.Intent
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.update.ApkCheck
import com.valsalia.android.update.ApkDownload
import com.valsalia.android.update.InstallEvent
import com.valsalia.android.update.InstallSession
import com.valsalia.core.logic.AndroidRelease
import com.valsalia.core.logic.AndroidUpdateCheck
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * The update flow behind the settings row, as a plain class: given the seams the phone
 * provides, [onRowTapped] and [onAppForeground] turn each tap into a state and hand back the
 * screen the phone must OPEN next — the system's install-permission page or the system's
 * confirmation dialog — or null when the updater itself must proceed.
 *
 * [look] asks the box what it serves ([AndroidUpdateCheck] decides whether that concerns the
 * running build), the file is downloaded, the download is CHECKED against the build the feed
 * named ([ApkCheck]) and anything imperfect is refused before the installer sees it. Every
 * transition is logged.
 *
 * A file handed over and then cancelled or taken over is kept, so offering the same update
 * again reuses it instead of downloading it a second time.
 */
class UpdateModel(
    private val scope: CoroutineScope,
    /** Null when the box publishes no Android build. */
    private val fetch: suspend () -> AndroidRelease?,
    private val running: Long,
    private val allowCleartext: Boolean,
    private val canInstall: () -> Boolean,
    private val permissionIntent: () -> Intent,
    private val download: suspend (AndroidUpdateCheck.Offer, onProgress: (Float?) -> Unit) -> ApkDownload.Result,
    private val check: suspend (File, Long) -> ApkCheck.Verdict,
    private val install: (File) -> Int,
    private val session: (Int) -> InstallSession,
    installEvents: Flow<InstallEvent>,
    private val discard: suspend (File) -> Unit,
    private val clock: () -> Long,
    private val log: (String) -> Unit = { Log.i(TAG, it) },
    private val leftWithOffer: () -> Unit = {},
) {

    var state: UpdateState by mutableStateOf(UpdateState.None)
        private set

    // Guards [checkOnce] only; later looks come from [lookAgainIfDue] and [lookThenStart].
    private var checked = false

    /** When the last look at the feed was made, on [clock]. Null until a look has run. */
    private var lastLook: Long? = null

    /** The next tap, once installing is allowed, looks at the feed again before starting. */
    private var lookFirst = false

    /** Whether the app is in the foreground. */
    private var onScreen = false

    /**
     * The last attempt's file, kept when its session was cancelled or taken over: offering that
     * update again finds the same file instead of downloading it again. It is checked again
     * before reuse, so nothing damaged is ever handed over.
     */
    private var kept: Kept? = null

    // The current attempt's session id, file and pending dialog; all null between attempts.
    private var attempt: Int? = null
    private var handedOver: File? = null
    private var confirmation: Intent? = null

    /**
     * Whether the system's dialog of the current attempt was opened. Untouched by
     * [onAppBackground]; only a new hand-over or the attempt's end clears it.
     */
    private var confirmationOpened = false

    init {
        // Collects for the life of [scope]. [onInstallEvent] filters out events that belong to no
        // current attempt, so the collector never has to be restarted per attempt.
        scope.launch { installEvents.collect(::onInstallEvent) }
    }

    /** Looks at the feed once; later calls do nothing. */
    fun checkOnce() {
        if (checked) return
        // Set before the look is launched, so a second call while the first look is still in
        // flight does nothing.
        checked = true
        scope.launch { state = look() }
    }

    /** Asks the feed what it serves and turns the answer into the state the row shows. */
    private suspend fun look(): UpdateState {
        // Stamped when the look starts, not when it lands, so a slow feed does not push the next
        // look later.
        lastLook = clock()
        val release = try {
            fetch()
        } catch (e: CancellationException) {
            // Rethrown so a cancelled scope stops the look instead of turning it into "nothing to
            // offer".
            throw e
        } catch (e: Exception) {
            // Any reason the feed will not answer means nothing to offer.
            log("update: the feed did not answer (${e.javaClass.simpleName}) — nothing to offer")
            return UpdateState.None
        }
        if (release == null) {
            log("update: this box publishes no Android build — nothing to offer")
            return UpdateState.None
        }
        // A build with no version is not a release to offer.
        if (release.version.isBlank()) {
            log("update: this box serves build ${release.build} with no version — nothing to offer")
            return UpdateState.None
        }
        val offer = AndroidUpdateCheck.offer(release, running, allowCleartext)
        if (offer == null) {
            log("update: this box serves ${release.version} (${release.build}), running $running — nothing to offer")
            return UpdateState.None
        }
        log("update: ${offer.version} (${offer.build}) available, running $running")
        return UpdateState.Offered(offer)
    }

    /**
     * The row was tapped. Returns the screen the phone must OPEN, or null when the updater
     * itself must proceed.
     */
    fun onRowTapped(): Intent? = when (val s = state) {
        // A tap during a download, or during the look that [lookThenStart] runs, starts nothing a
        // second time.
        UpdateState.None, is UpdateState.Downloading -> null
        is UpdateState.Offered -> begin(s.offer)
        is UpdateState.NeedsPermission -> {
            val offer = s.offer
            // [lookFirst] is only set by [tryAgain]. If the permission is still missing, [begin]
            // asks again and leaves [lookFirst] set for the next tap.
            if (lookFirst && canInstall()) lookThenStart(offer) else begin(offer)
        }
        is UpdateState.Failed -> tryAgain(s.offer)
        is UpdateState.Installing -> confirmOrHandOverAgain(s.offer)
    }

    /**
     * The app came to the foreground. [lookAgainIfDue] looks at the feed again when due; a live
     * session's dialog that asked while the app was away opens here, and a session that is gone
     * comes back as an offer.
     */
    fun onAppForeground(): Intent? {
        onScreen = true
        lookAgainIfDue()
        // Coming back from the system's own dialog is also a return to the foreground. This keeps
        // that dialog from being opened a second time.
        if (confirmationOpened) return null
        return confirmationToOpen("back on screen")
    }

    /** The app left the foreground; leaving while an offer or a failure shows is reported. */
    fun onAppBackground() {
        onScreen = false
        when (state) {
            is UpdateState.Offered, is UpdateState.Failed -> leftWithOffer()
            else -> Unit
        }
    }

    /**
     * Looks at the feed again after [LOOK_AGAIN_MS] without a look, while nothing is in
     * progress. A state change between the look and its landing means a tap or an install event
     * owns the row now, and the answer is dropped.
     */
    private fun lookAgainIfDue() {
        // No look runs here before [checkOnce] has made the first one.
        val last = lastLook ?: return
        val asking = state
        val worthIt = asking is UpdateState.None || asking is UpdateState.Offered || asking is UpdateState.Failed
        // Example: a look at 0 ms and a return at 21,599,999 ms does nothing; a return at
        // 21,600,000 ms looks again.
        if (!worthIt || clock() - last < LOOK_AGAIN_MS) return
        // Stamped before launching, so a second return before this look lands does not start
        // another.
        lastLook = clock()
        scope.launch {
            val fresh = look()
            // The state changed meanwhile — the question asked no longer stands.
            if (state != asking) return@launch
            val offer = (fresh as? UpdateState.Offered)?.offer
            // A kept file survives only while the feed still offers exactly its offer; "nothing to
            // offer" discards it.
            kept?.let { held ->
                if (held.offer != offer) {
                    kept = null
                    discard(held.apk)
                }
            }
            // A look that finds the same release as the shown failure leaves the failure shown.
            state = if (asking is UpdateState.Failed && offer == asking.offer) asking else fresh
        }
    }

    /** Starts the update, or asks for the install permission first. */
    private fun begin(offer: AndroidUpdateCheck.Offer): Intent? {
        if (!canInstall()) return needsPermission(offer)
        start(offer)
        return null
    }

    /** Shows the permission question and returns the settings screen to open. */
    private fun needsPermission(offer: AndroidUpdateCheck.Offer): Intent {
        state = UpdateState.NeedsPermission(offer)
        log("update: installing apps is not allowed for this app yet — its settings screen opens")
        return permissionIntent()
    }

    /**
     * The way back from a failed attempt: the feed is looked at again before starting, also
     * after the permission is granted ([lookFirst]).
     */
    private fun tryAgain(stale: AndroidUpdateCheck.Offer): Intent? {
        if (!canInstall()) {
            lookFirst = true
            return needsPermission(stale)
        }
        return lookThenStart(stale)
    }

    private fun lookThenStart(stale: AndroidUpdateCheck.Offer): Intent? {
        lookFirst = false
        // Shown as a download while the look runs, so taps are ignored until it lands.
        state = UpdateState.Downloading(stale, progress = null)
        scope.launch {
            val fresh = look()
            if (fresh is UpdateState.Offered) {
                start(fresh.offer)
            } else {
                // The feed no longer offers anything to start, so no kept file is worth holding.
                kept?.let { held -> kept = null; discard(held.apk) }
                state = fresh
            }
        }
        return null
    }

    /**
     * Starts installing [offer]: a kept file of the same offer is checked again and handed over
     * with no download; anything else is downloaded.
     */
    private fun start(offer: AndroidUpdateCheck.Offer) {
        val kept = kept?.takeIf { it.offer == offer }?.apk
        // Cleared whether or not it matched: a kept file is reused at most once.
        this.kept = null
        if (kept != null) {
            // The bytes are already on disk, so the bar starts full.
            state = UpdateState.Downloading(offer, progress = 1f)
            scope.launch { handOverKept(offer, kept) }
            return
        }
        state = UpdateState.Downloading(offer, progress = null)
        scope.launch { fetchFile(offer) }
    }

    private suspend fun fetchFile(offer: AndroidUpdateCheck.Offer) {
        log("update: downloading ${offer.version} (${offer.build})")
        val result = try {
            download(offer) { fraction ->
                // A fraction may arrive after the state moved on: only a shown download updates.
                if (state is UpdateState.Downloading) state = UpdateState.Downloading(offer, fraction)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The download threw before giving any result.
            fail(offer, FailReason.Download, "the download threw (${e.javaClass.simpleName})")
            return
        }
        when (result) {
            is ApkDownload.Result.Done -> checkAndHandOver(offer, result.apk)
            ApkDownload.Result.Mismatch ->
                fail(offer, FailReason.Mismatch, "the file is not the one the feed named")
            is ApkDownload.Result.Http, ApkDownload.Result.Network, ApkDownload.Result.Storage ->
                fail(offer, FailReason.Download, "the file did not arrive ($result)")
        }
    }

    private suspend fun checkAndHandOver(offer: AndroidUpdateCheck.Offer, apk: File) {
        // A check that threw refuses the file like any failed check.
        val verdict = try {
            check(apk, offer.build)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(offer, FailReason.Mismatch, "the file could not be checked (${e.javaClass.simpleName})")
            return
        }
        if (verdict != ApkCheck.Verdict.Ok) {
            fail(offer, FailReason.Mismatch, "the file is not this release ($verdict)")
            return
        }
        // On a refused hand-over, [handOver] has already set the failure.
        if (handOver(offer, apk)) state = UpdateState.Installing(offer)
    }

    private suspend fun handOverKept(offer: AndroidUpdateCheck.Offer, apk: File) {
        // A kept file is checked again before it is handed over; one that fails is downloaded again.
        val verdict = try {
            check(apk, offer.build)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (verdict == ApkCheck.Verdict.Ok) {
            log("update: the file kept for ${offer.version} (${offer.build}) checked again — handed over with no download")
            if (handOver(offer, apk)) state = UpdateState.Installing(offer)
        } else {
            log("update: the file kept for ${offer.version} (${offer.build}) no longer checks out (${verdict ?: "the check threw"}) — downloading it again")
            state = UpdateState.Downloading(offer, progress = null)
            // Runs in this same coroutine, so the state it sets follows this one in order.
            fetchFile(offer)
        }
    }

    /** True when a session is handed over and its events may drive the row. */
    private fun handOver(offer: AndroidUpdateCheck.Offer, apk: File): Boolean {
        val id = try {
            install(apk)
        } catch (e: RuntimeException) {
            // A file the installer will not take fails the attempt.
            end()
            fail(offer, FailReason.Download, "the file could not be handed to the system (${e.javaClass.simpleName})")
            return false
        }
        // These four are set together here and cleared together in [end]. Events carrying any
        // other id are ignored.
        attempt = id
        handedOver = apk
        confirmation = null
        confirmationOpened = false
        log("update: attempt $id — ${offer.version} (${offer.build}) handed to the system")
        return true
    }

    /**
     * An install is in progress and the row was tapped. A dialog the system asked for opens;
     * otherwise a session that is gone gets the same file handed over again, and one that still
     * exists is left alone.
     */
    private fun confirmOrHandOverAgain(offer: AndroidUpdateCheck.Offer): Intent? {
        // May return null and turn the row back into an offer when the session is no longer alive.
        confirmation?.let { return confirmationToOpen("tapped") }
        // After [InstallEvent.Succeeded] nothing is handed over, so a tap on the finished install
        // does nothing.
        val apk = handedOver ?: return null
        attempt?.let { id ->
            when (val s = session(id)) {
                InstallSession.Gone -> {
                    if (handOver(offer, apk)) state = UpdateState.Installing(offer)
                }
                else -> {
                    log("update: attempt $id — tapped while its session is ${s.name.lowercase()}; still being handed over, nothing to do")
                    return null
                }
            }
        }
        return null
    }

    /** Only a LIVE session answers with its dialog; any other becomes an offer again. */
    private fun confirmationToOpen(why: String): Intent? {
        // Only an install in progress can have a dialog to open.
        val asking = state as? UpdateState.Installing ?: return null
        val intent = confirmation ?: return null
        attempt?.let { id ->
            if (session(id) != InstallSession.Alive) {
                keepAndEnd(asking.offer)
                log("update: attempt $id — its session is gone; offered again")
                state = UpdateState.Offered(asking.offer)
                return null
            }
            confirmationOpened = true
            log("update: attempt $id — $why, the system's dialog opens")
            return intent
        }
        return null
    }

    internal fun onInstallEvent(event: InstallEvent) {
        val asking = state
        // Events of a finished or replaced attempt are news about nothing the row is still on.
        if (event.attempt != attempt || asking !is UpdateState.Installing) return
        when (event) {
            is InstallEvent.NeedsConfirmation -> {
                confirmation = event.intent
                // The dialog opens now when the app is on screen, otherwise on its return.
                confirmationOpened = onScreen
                log("update: attempt ${event.attempt} — the system asks" +
                    if (onScreen) "" else "; its dialog opens on the return")
                state = asking.copy(confirming = true)
            }
            is InstallEvent.Aborted -> {
                keepAndEnd(asking.offer)
                log("update: attempt ${event.attempt} cancelled — offered again (its file kept for the next tap)")
                state = UpdateState.Offered(asking.offer)
            }
            is InstallEvent.TakenOver -> {
                keepAndEnd(asking.offer)
                log("update: attempt ${event.attempt} taken over — offered again")
                state = UpdateState.Offered(asking.offer)
            }
            is InstallEvent.Failed -> {
                // Unlike a cancel or take-over, a failed install keeps no file: the next try
                // downloads afresh.
                end() // nothing is kept
                fail(asking.offer, FailReason.Download, "attempt ${event.attempt} failed (status ${event.status})")
            }
            is InstallEvent.Succeeded -> {
                end()
                log("update: attempt ${event.attempt} installed")
                // Stays on Installing with no attempt. Taps and later events then do nothing.
                state = UpdateState.Installing(asking.offer)
            }
        }
    }

    /** Close an attempt whose bytes outlive its session. The caller sets the state and logs. */
    private fun keepAndEnd(offer: AndroidUpdateCheck.Offer) {
        // Null when nothing was handed over, which also drops any earlier kept file.
        kept = handedOver?.let { Kept(offer, it) }
        end()
    }

    private fun end() {
        attempt = null
        handedOver = null
        confirmation = null
        confirmationOpened = false
    }

    private fun fail(offer: AndroidUpdateCheck.Offer, why: FailReason, what: String) {
        log("update: $what")
        state = UpdateState.Failed(offer, why)
    }

    private data class Kept(val offer: AndroidUpdateCheck.Offer, val apk: File)

    companion object {
        private const val TAG = "ValsaLiaUI"

        /** How long between looks at the feed when the app comes back: six hours. */
        const val LOOK_AGAIN_MS: Long = 6 * 60 * 60 * 1000

        /** Where the downloaded update lands: an `update` directory under [cacheDir]. */
        fun downloadDir(cacheDir: File): File = File(cacheDir, "update")
    }
}
