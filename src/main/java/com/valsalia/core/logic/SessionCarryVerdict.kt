package com.valsalia.core.logic

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Pure rules for the carry check: whether a path holds, whether the tunnel
 * answers probes, how a volume test is graded, and how progress and retries
 * are paced.
 */
object SessionCarryVerdict {

    /** Allow this long after a path change before asking the tunnel to carry. */
    val settle: Duration = 1.5.seconds

    /** One candidate path's probe timeout. */
    val probeTimeout: Duration = 5.seconds

    /** Wait between probe attempts. */
    val probeGap: Duration = 1.seconds

    /** Number of probe attempts. */
    const val probeAttempts: Int = 3

    /** Bytes the Check pulls through the tunnel. */
    const val volumeBytes: Int = 100 * 1024

    /** The download the volume test pulls; the `valsalia.volume.url` setting points it at this machine. */
    val volumeURL: HttpUrl
        get() = "${System.getProperty("valsalia.volume.url") ?: "https://speed.cloudflare.com/__down"}?bytes=$volumeBytes".toHttpUrl()

    /** Short handshake/connect budget for the volume test. */
    val volumeTimeout: Duration = 10.seconds

    /** Hard wall for the volume test: [volumeTimeout] plus three seconds of slack. */
    val volumeResourceTimeout: Duration = volumeTimeout + 3.seconds

    /**
     * Elapsed time in an unfinished `Starting` substate before the UI reveals
     * the Cancel escape.
     */
    val cancelHintAfter: Duration = 10.seconds

    /**
     * New bytes needed before progress is reported again; a read that reaches
     * the wanted volume is always reported.
     */
    const val progressStep: Int = 2048

    fun showsCancelHint(since: Instant?, now: Instant): Boolean {
        if (since == null) return false
        val elapsed = java.time.Duration.between(since, now)
        // If now precedes since, elapsed is negative and the hint stays hidden.
        return elapsed.seconds.seconds + elapsed.nano.nanoseconds >= cancelHintAfter
    }

    /**
     * With lastShown 2048, 4000 bytes is not reported (1952 new) but 4096 is.
     */
    fun reportsProgress(
        bytes: Int,
        lastShown: Int,
        wanted: Int = volumeBytes,
        step: Int = progressStep,
    ): Boolean = bytes >= wanted || bytes - lastShown >= step

    /**
     * Whether a path is satisfied now and has not dropped since [since].
     */
    fun roadIsUp(
        satisfiedNow: Boolean,
        lastUnsatisfiedAt: Instant?,
        since: Instant,
    ): Boolean = satisfiedNow && (lastUnsatisfiedAt == null || lastUnsatisfiedAt.isBefore(since))

    /**
     * Outcome of the carry check: no path, a path whose tunnel carries
     * nothing, or a road that is up.
     */
    enum class Road { Up, NoPath, PathCarriesNothing }

    /** Only an explicit `false` from the off-tunnel probe marks the path as carrying nothing. */
    fun road(
        satisfiedNow: Boolean,
        lastUnsatisfiedAt: Instant?,
        since: Instant,
        offTunnelAnswered: Boolean?,
    ): Road {
        // A drop stamped exactly at since counts as down, because isBefore is strict.
        if (!roadIsUp(satisfiedNow, lastUnsatisfiedAt, since)) return Road.NoPath
        return when (offTunnelAnswered) {
            // Null means the off-tunnel probe gave no verdict, which is treated as Up.
            false -> Road.PathCarriesNothing
            null, true -> Road.Up
        }
    }

    /**
     * Runs all probes at once and returns the index of the first to answer,
     * cancelling the rest; null when none answers.
     */
    suspend fun firstAnswering(probes: List<suspend () -> Unit>): Int? = coroutineScope {
        // Every launched probe sends exactly once, its index or null, so probes.size receives
        // drain all results. The unlimited buffer keeps a send from ever suspending. An empty list
        // returns null at once.
        val answers = Channel<Int?>(Channel.UNLIMITED)
        val asks = probes.mapIndexed { index, probe ->
            launch { answers.send(index.takeIf { answered(probe) }) }
        }
        repeat(probes.size) {
            val winner = answers.receive()
            if (winner != null) {
                // Losers are cancelled so coroutineScope does not wait for their probes to finish
                // before returning the winner.
                asks.forEach { it.cancel() }
                return@coroutineScope winner
            }
        }
        null
    }

    /**
     * Asks the probe up to [attempts] times (at least once), pausing [gap]
     * between silent attempts; true as soon as one answers.
     */
    suspend fun probeAnswered(
        attempts: Int,
        gap: Duration,
        probe: suspend () -> Unit,
    ): Boolean {
        // Zero or negative attempts still ask once.
        repeat(kotlin.math.max(1, attempts)) { attempt ->
            if (!currentCoroutineContext().isActive) return false
            if (answered(probe)) return true
            // No pause follows the last attempt, so a single attempt never delays.
            if (attempt < attempts - 1 && gap > Duration.ZERO) delay(gap)
        }
        return false
    }

    private suspend fun answered(probe: suspend () -> Unit): Boolean =
        try {
            probe()
            true
        } catch (cancellation: CancellationException) {
            // A cancellation raised inside the probe, such as a timeout, counts as no answer. If
            // this coroutine itself was cancelled, ensureActive rethrows so cancellation still
            // propagates.
            currentCoroutineContext().ensureActive()
            false
        } catch (rejected: Exception) {
            false
        }

    /** How the volume test counts what came over the wire. */
    sealed interface Volume {
        /** Every requested byte arrived. */
        data object Whole : Volume
        /** Some bytes arrived, fewer than requested. */
        data class Short(val bytes: Int) : Volume
        /** No bytes arrived. */
        data object Silent : Volume
    }

    /** A pull counts only when the witness answered with a 2xx status. */
    fun counts(status: Int?): Boolean = status in 200..299
    /**
     * A null or non-2xx status carries 0 bytes, which grades as Silent.
     */
    fun carried(status: Int?, received: Int): Int = if (counts(status)) received else 0

    /** Grades the received byte count against [wanted]. */
    fun volume(bytes: Int, wanted: Int = volumeBytes): Volume =
        when {
            // Bytes beyond wanted still grade as Whole.
            bytes >= wanted -> Volume.Whole
            // Zero or negative counts fall through to Silent.
            bytes > 0 -> Volume.Short(bytes)
            else -> Volume.Silent
        }

    /** Stages of the Check shown on its ring. */
    sealed interface CheckStage {
        data object Settling : CheckStage
        data object AskingWitness : CheckStage
        data class Pulling(val bytes: Int) : CheckStage
    }

    /**
     * Fraction of the Check's ring to fill: settling and asking the witness
     * hold fixed marks, pulling fills the remaining 70% by bytes received
     * against [wanted].
     */
    fun ringFill(stage: CheckStage, wanted: Int = volumeBytes): Double =
        when (stage) {
            // Pulling starts at 0.30. For example, 51200 of 102400 bytes fills 0.65. Negative
            // counts clamp to 0.30 and overflow clamps to 1.0.
            CheckStage.Settling -> 0.15
            CheckStage.AskingWitness -> 0.30
            is CheckStage.Pulling ->
                0.30 + 0.70 * minOf(1.0, maxOf(0, stage.bytes).toDouble() / wanted)
        }

    /** The wait before retrying after the given number of consecutive silent passes. */
    fun retryDelay(afterSilentPasses: Int): Duration =
        when {
            // Zero or negative passes also wait 30 seconds. The wait doubles up to 120 seconds,
            // then caps at 300 seconds.
            afterSilentPasses <= 1 -> 30.seconds
            afterSilentPasses == 2 -> 60.seconds
            afterSilentPasses == 3 -> 120.seconds
            else -> 300.seconds
        }
}
