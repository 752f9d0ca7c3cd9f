package com.valsalia.core.engines

import com.valsalia.core.logic.SpeedStop
import com.valsalia.core.models.SpeedTestConfig
import kotlin.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

class SpeedTestEngineTest {
    /** A link that moves [rate] bytes a second (by the tenth of a second it is at) on a clock of its own. */
    private class Link(val rate: (Double) -> Long) : SpeedTestTransport {
        var stoppedAt = 0.0
        override suspend fun pingSeries(host: String, count: Int, spacing: Duration) = List(count) { 20.0 }
        override suspend fun download(url: HttpUrl, streams: Int, budgetBytes: Long, onBytes: (Long) -> Unit, shouldStop: (Long, Double) -> Boolean): Long {
            var bytes = 0L
            var tenth = 0
            while (bytes < budgetBytes && tenth < 300) {
                tenth++
                bytes += rate(tenth / 10.0) / 10
                if (shouldStop(bytes, tenth / 10.0)) break
            }
            stoppedAt = tenth / 10.0
            return bytes
        }
        override suspend fun upload(url: HttpUrl, streams: Int, budgetBytes: Long, onBytes: (Long) -> Unit, shouldStop: (Long, Double) -> Boolean) =
            download(url, streams, budgetBytes, onBytes, shouldStop)
        override suspend fun trace(url: HttpUrl) = "203.0.113.5"
    }

    private val config = SpeedTestConfig.fallback.copy(phaseSeconds = 10, floorSeconds = 3, byteCeiling = 1_000_000_000)

    @Test
    fun aSteadyRateConvergesAfterTheFloorAndAClimbingOneRunsThePhaseOut() = runBlocking {
        val steady = Link { 1_000_000 }
        val run = SpeedTestEngine(steady, config).run(4, inTunnel = true, transport = "awg", viaRelay = false, networkType = "wifi")
        assertEquals(SpeedStop.Converged, run.downStop)
        assertEquals(8_000_000.0, run.downBps.toDouble(), 80_000.0)
        // The floor counts from the end of the one-second ramp.
        assertEquals(4.0, steady.stoppedAt, 0.5)
        assertEquals("203.0.113.5", run.seenAddress)

        val climbing = Link { at -> (100_000 * at * at).toLong() }
        assertEquals(SpeedStop.Timeout, SpeedTestEngine(climbing, config).run(4, true, "awg", false, "wifi").downStop)
    }

    @Test(expected = UnreadableSpeedTestURL::class)
    fun anUnreadableServedURLIsNamed() = runBlocking<Unit> {
        SpeedTestEngine(Link { 1 }, config.copy(upURL = "not a url")).run(4, true, "awg", false, "wifi")
    }
}
