package com.valsalia.android.update

import android.content.pm.PackageInstaller
import com.valsalia.core.logic.AndroidRelease
import com.valsalia.core.logic.AndroidUpdateCheck
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One upgrade, from nothing wanted to updated.
 *
 * It asks for the release being served, asks [AndroidUpdateCheck] whether that is worth anything,
 * and only then downloads it. The file that arrives is checked against the offer that named it
 * before anything is handed to the system.
 *
 * The hand-over waits for that attempt's answer on [events], or for the timeout.
 *
 * @param allowCleartext passed on to [AndroidUpdateCheck.offer].
 */
class AutoUpdate(
    private val conditions: (handingOver: Boolean) -> AutoUpdateVerdict,
    private val fetch: suspend () -> AndroidRelease?,
    private val running: Long,
    private val allowCleartext: Boolean,
    private val download: suspend (AndroidUpdateCheck.Offer) -> ApkDownload.Result,
    private val check: suspend (File, Long) -> ApkCheck.Verdict,
    private val install: (File, lastLook: () -> Boolean) -> Int?,
    private val events: SharedFlow<InstallEvent>,
    private val waitMs: Long = 120_000,
    private val log: (String) -> Unit,
) {
    suspend fun run(): AutoUpdateOutcome {
        // The gate lives in the companion, so a second run from any instance returns Busy at once
        // instead of waiting. Mutex is not reentrant, so go() must never call run().
        if (!gate.tryLock()) return skipped(AutoUpdateVerdict.Busy)
        try {
            return go()
        } finally {
            gate.unlock()
        }
    }

    private fun skipped(v: AutoUpdateVerdict): AutoUpdateOutcome {
        log("auto-update: nothing done — ${v.word}")
        return AutoUpdateOutcome.Skipped(v)
    }

    private fun heldBack(v: AutoUpdateVerdict): AutoUpdateOutcome {
        log("auto-update: held back before the hand-over — ${v.word}")
        return AutoUpdateOutcome.HeldBack(v)
    }

    private suspend fun go(): AutoUpdateOutcome {
        // The first look passes false. Only the last look inside the hand-over passes true.
        conditions(false).takeIf { it != AutoUpdateVerdict.Go }?.let { return skipped(it) }

        val release = try {
            fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("auto-update: the feed did not answer (${e.javaClass.simpleName})")
            return AutoUpdateOutcome.FeedFailed
        }

        // A release with no version is treated as nothing offered, not as an offer to apply.
        if (release != null && release.version.isBlank()) {
            log("auto-update: this box serves build ${release.build} with no version — nothing done")
            return AutoUpdateOutcome.NoVersion
        }

        // A null offer covers both "nothing served" and "not newer than running".
        val offer = release?.let { AndroidUpdateCheck.offer(it, running, allowCleartext) }
        if (offer == null) {
            log("auto-update: nothing newer than $running")
            return AutoUpdateOutcome.NothingNew
        }
        log("auto-update: downloading ${offer.version} (${offer.build})")

        val got = try {
            download(offer)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("auto-update: the file did not arrive (${e.javaClass.simpleName})")
            return AutoUpdateOutcome.DownloadFailed
        }
        val apk = when (got) {
            is ApkDownload.Result.Done -> got.apk
            ApkDownload.Result.Mismatch -> {
                log("auto-update: the file is not this release ($got)")
                return AutoUpdateOutcome.Mismatch
            }
            is ApkDownload.Result.Http, ApkDownload.Result.Network, ApkDownload.Result.Storage -> {
                log("auto-update: the file did not arrive ($got)")
                return AutoUpdateOutcome.DownloadFailed
            }
        }

        val verdict = try {
            // The file is checked against the build the offer named, not against anything the file
            // reports about itself.
            check(apk, offer.build)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("auto-update: the file is not this release (${e.javaClass.simpleName})")
            return AutoUpdateOutcome.Mismatch
        }
        if (verdict != ApkCheck.Verdict.Ok) {
            log("auto-update: the file is not this release ($verdict)")
            return AutoUpdateOutcome.Mismatch
        }

        // The download takes time. Look again before handing anything over.
        conditions(false).takeIf { it != AutoUpdateVerdict.Go }?.let { return heldBack(it) }

        return hand(apk, offer)
    }

    /**
     * Hand it over, and wait for this attempt's answer on [events], at most [waitMs].
     *
     * The last look refuses when the wait's coroutine is no longer active, so a hand-over that
     * lands after the wait ran out commits nothing.
     */
    private suspend fun hand(apk: File, offer: AndroidUpdateCheck.Offer): AutoUpdateOutcome {
        var job = currentCoroutineContext()[Job]
        val seen = AtomicReference<AutoUpdateVerdict?>()
        // If the Job is cancelled or done, the last look refuses without asking conditions. With
        // no Job at all, it goes on to conditions(true). A refusing verdict is kept in seen, so an
        // abort it causes reads as held back.
        val lastLook = {
            if (job?.isActive == false) {
                false
            } else {
                conditions(true).let {
                    if (it == AutoUpdateVerdict.Go) true else {
                        seen.set(it)
                        false
                    }
                }
            }
        }

        // The attempt starts at NO_ATTEMPT, not null. Null is kept for "install handed nothing
        // over", which is checked after the wait.
        var attempt: Int? = NO_ATTEMPT
        val verdict = try {
            // On timeout this yields null, which falls to the last branch and counts as handed
            // over.
            withTimeoutOrNull(waitMs) {
                job = currentCoroutineContext()[Job]
                events
                    .onSubscription {
                        attempt = install(apk, lastLook)
                        if (attempt == null) emit(NOT_HANDED_OVER)
                    }
                    .first {
                        // Answers for other attempts are ignored. NeedsConfirmation does not end
                        // the wait, because the confirmation screen still has to be answered.
                        val current = attempt
                        it === NOT_HANDED_OVER ||
                            (current != null && it.attempt == current && it !is InstallEvent.NeedsConfirmation)
                    }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Anything else thrown while handing over counts as a failure.
            log("auto-update: the system refused it (status ${PackageInstaller.STATUS_FAILURE})")
            return AutoUpdateOutcome.Failed(PackageInstaller.STATUS_FAILURE)
        }

        // This must come before the when below. Otherwise the NOT_HANDED_OVER sentinel, an
        // Aborted, would be reported as a failure with STATUS_FAILURE_ABORTED.
        if (attempt == null) return heldBack(AutoUpdateVerdict.Busy)

        return when (verdict) {
            is InstallEvent.Failed -> {
                // Pending user action is left to the update row rather than counted as a refusal.
                if (verdict.status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    log("auto-update: the system wants the person — left for the update row")
                    AutoUpdateOutcome.NeedsPerson
                } else {
                    log("auto-update: the system refused it (status ${verdict.status})")
                    AutoUpdateOutcome.Failed(verdict.status)
                }
            }
            is InstallEvent.TakenOver -> {
                log("auto-update: the update row took the install over — left to it")
                AutoUpdateOutcome.TakenOver
            }
            is InstallEvent.Aborted -> {
                // An abort after the last look refused is reported as held back with that verdict,
                // not as a system failure.
                seen.get()?.let { return heldBack(it) }
                log("auto-update: the system refused it (status ${PackageInstaller.STATUS_FAILURE_ABORTED})")
                AutoUpdateOutcome.Failed(PackageInstaller.STATUS_FAILURE_ABORTED)
            }
            else -> {
                // Any other answer, or none within the wait, counts as handed over.
                log("auto-update: ${offer.version} (${offer.build}) handed over to the system")
                AutoUpdateOutcome.HandedOver
            }
        }
    }

    private companion object {
        // The attempt id before install has answered.
        private const val NO_ATTEMPT = -1

        /** Only one run at a time, across all instances. */
        private val gate = Mutex()

        // Emitted when install did not hand anything over, so the wait ends at once.
        private val NOT_HANDED_OVER: InstallEvent = InstallEvent.Aborted(NO_ATTEMPT)
    }
}
