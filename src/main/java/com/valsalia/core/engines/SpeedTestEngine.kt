package com.valsalia.core.engines

import com.valsalia.core.logic.LatencySeries
import com.valsalia.core.logic.LatencySummary
import com.valsalia.core.logic.SpeedSample
import com.valsalia.core.logic.SpeedSeries
import com.valsalia.core.logic.SpeedStop
import com.valsalia.core.logic.SpeedStopRule
import com.valsalia.core.models.PhoneOrigin
import com.valsalia.core.models.SpeedTestConfig
import com.valsalia.core.models.SpeedTestRun
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

public class SpeedTestEngine(
    private val transport: SpeedTestTransport,
    config: SpeedTestConfig,
    private val now: () -> Instant = Instant::now,
    private val newRunID: () -> String = { UUID.randomUUID().toString().uppercase(Locale.ROOT) },
) {
    // The config is clamped once here, so the ramp, floor, phase length and byte ceiling used
    // below all come from the clamped values.
    private val config: SpeedTestConfig = config.clamped()
    private val rampSeconds: Double = this.config.rampSeconds.toDouble()

    private val pingHost: String
        get() = config.downURL.toHttpUrlOrNull()?.host ?: "1.1.1.1"

    private val pingSpacing: Duration = 200.milliseconds

    public suspend fun run(
        serverID: Long,
        inTunnel: Boolean,
        transport: String,
        viaRelay: Boolean,
        networkType: String,
        origin: PhoneOrigin? = null,
        progress: (SpeedTestProgress) -> Unit = {},
    ): SpeedTestRun {
        val link = this.transport
        // Each direction gets half the ceiling, so both phases together never ask for more than
        // it; a ceiling of 200,000,000 gives 100,000,000 each, and an odd ceiling loses one byte.
        val halfBudget = config.byteCeiling / 2L
        // The download asks the server for half the byte ceiling; an unparseable
        // sized URL falls back to the plain one.
        val downURL = "${config.downURL}?bytes=$halfBudget".toHttpUrlOrNull()
            ?: readable("down_url", config.downURL)
        val upURL = readable("up_url", config.upURL)
        val traceURL = readable("trace_url", config.traceURL)
        val onto = progress

        // 1. Idle ping, then its summary.
        onto(SpeedTestProgress(SpeedTestStage.IdlePing, 0.0))
        val idle = LatencySeries.summarise(series(5))
        onto(SpeedTestProgress(SpeedTestStage.IdlePing, 0.0, idle))

        // 2. Download, then 3. upload. A failed transfer doesn't fail the run.
        val down = measure(halfBudget, { bps, bytes, at ->
            onto(SpeedTestProgress(SpeedTestStage.Download, bps, bytes = bytes, seconds = at))
        }) { emit, stop -> link.download(downURL, config.streams.toInt(), halfBudget, emit, stop) }
        onto(SpeedTestProgress(SpeedTestStage.Download, down.bps, down.latency))

        val up = measure(halfBudget, { bps, bytes, at ->
            onto(SpeedTestProgress(SpeedTestStage.Upload, bps, bytes = bytes, seconds = at))
        }) { emit, stop -> link.upload(upURL, config.streams.toInt(), halfBudget, emit, stop) }
        onto(SpeedTestProgress(SpeedTestStage.Upload, up.bps, up.latency))

        // Trace is best-effort: a failed lookup gives null.
        onto(SpeedTestProgress(SpeedTestStage.Finishing, 0.0))
        val traceIP = seenAddress(traceURL)

        // A relay counts only inside the tunnel. Outside it, the server ID is 0 and the transport
        // is empty.
        val tunneled = inTunnel && viaRelay
        return SpeedTestRun(
            runID = newRunID(),
            serverID = if (inTunnel) serverID else 0L,
            inTunnel = inTunnel,
            transportProtocol = if (inTunnel) transport else "",
            viaRelay = tunneled,
            networkType = networkType,
            downBps = down.bps.toLong(),
            upBps = up.bps.toLong(),
            downBytes = down.bytes,
            upBytes = up.bytes,
            downStop = down.stop,
            upStop = up.stop,
            idle = idle,
            down = down.latency,
            up = up.latency,
            seenAddress = traceIP,
            origin = origin,
            measuredAt = now(),
        )
    }

    private fun readable(key: String, value: String): HttpUrl = value.toHttpUrlOrNull()
        ?: throw UnreadableSpeedTestURL(key, value)

    private suspend fun seenAddress(url: HttpUrl): String? = try {
        transport.trace(url)
    } catch (cancelled: CancellationException) {
        // Rethrows if this coroutine was cancelled; any other cancellation counts as a failed
        // trace.
        currentCoroutineContext().ensureActive()
        null
    } catch (e: Exception) {
        null
    }

    // A failed ping burst counts as null samples (loss), never as a thrown failure.
    private suspend fun series(count: Int): List<Double?> = try {
        transport.pingSeries(pingHost, count, pingSpacing)
    } catch (cancelled: CancellationException) {
        currentCoroutineContext().ensureActive()
        List(count) { null }
    } catch (e: Exception) {
        List(count) { null }
    }

    private fun finalBps(
        post: List<SpeedSample>,
        raw: List<SpeedSample>,
        moved: Long,
    ): Double {
        SpeedSeries.overallBps(post)?.let { return it }
        // Nothing past the ramp: fall back to the bytes moved over the whole phase.
        val spanEnd = raw.lastOrNull()
        return if (spanEnd != null && spanEnd.at > 0.0 && moved > 0L) {
            // Bytes become bits over the last sample time; 10,000,000 bytes with the last sample
            // at 4.0 s gives 20,000,000 bps.
            moved * 8.0 / spanEnd.at
        } else {
            0.0
        }
    }

    // One measured phase: the transfer and an RTT series side by side, the transfer
    // ended by the stop rule. A failed transfer doesn't throw; it counts as nothing moved.
    private suspend fun measure(
        budget: Long,
        report: (Double, Long, Double) -> Unit,
        body: suspend ((Long) -> Unit, (Long, Double) -> Boolean) -> Long,
    ): Phase = coroutineScope {
        val recorder = PhaseRecorder()
        val rule = SpeedStopRule(
            settleWindow,
            config.floorSeconds.toDouble(),
            config.phaseSeconds.toDouble(),
            budget,
            0.05,
        )
        // The RTT series runs alongside the transfer.
        val rttTarget = max(
            3,
            (config.floorSeconds / pingSpacing.toDouble(DurationUnit.SECONDS)).toInt(),
        )
        val probes = async { series(rttTarget) }

        // Records a sample, reports the rate past the ramp and asks the stop rule
        // whether to end the transfer.
        val shouldStop: (Long, Double) -> Boolean = shouldStop@ { total, at ->
            if (!recorder.shouldEvaluate(at, sampleEvery)) {
                false
            } else {
                recorder.append(SpeedSample(at, total))
                val post = SpeedSeries.afterRamp(recorder.samples, rampSeconds)
                val span = post.lastOrNull()
                SpeedSeries.overallBps(post)?.let { rate ->
                    if (span != null) report(rate, span.bytes, span.at)
                }
                val last = post.lastOrNull()
                // Until a sample falls past the ramp, the rule isn't consulted and the transfer
                // continues.
                if (last == null) {
                    false
                } else {
                    val stop: SpeedStop? = rule.stop(post, last.at, total)
                    if (stop == null) {
                        false
                    } else {
                        recorder.stop = stop
                        true
                    }
                }
            }
        }

        // A cancellation thrown by the transfer while this coroutine is still active is treated as
        // a failed transfer, so the run goes on.
        val moved = try {
            // Per-chunk emits are ignored; progress is reported only through the throttled stop
            // check.
            body({ }, shouldStop)
        } catch (cancelled: CancellationException) {
            currentCoroutineContext().ensureActive() // rethrows only if this coroutine was cancelled
            0L
        } catch (e: Exception) {
            0L
        }

        val post = SpeedSeries.afterRamp(recorder.samples, rampSeconds)
        val bps = finalBps(post, recorder.samples, moved)
        // A phase the rule didn't stop is Budget if it moved the whole budget, otherwise Timeout.
        val stop: SpeedStop =
            recorder.stop ?: if (moved >= budget) SpeedStop.Budget else SpeedStop.Timeout
        // The phase isn't finished until the RTT series ends, even when the transfer stopped
        // early.
        Phase(moved, bps, stop, LatencySeries.summarise(probes.await()))
    }

    private companion object {
        // Minimum seconds between evaluated samples.
        const val sampleEvery = 0.2

        // Window, in seconds, the stop rule judges.
        const val settleWindow = 2.0
    }

    private class Phase(
        val bytes: Long,
        val bps: Double,
        val stop: SpeedStop,
        val latency: LatencySummary,
    )
}
