package com.valsalia.core.engines

import com.valsalia.core.models.ResourceResult
import com.valsalia.core.models.ResourceTarget
import java.net.UnknownHostException
import java.time.Instant
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ResourceCheckTest {
    private var clock = Instant.parse("2026-01-01T12:00:00Z")
    private var asleep = false
    private val reported = mutableListOf<List<ResourceResult>>()

    private val fetch = object : ResourceFetch {
        override suspend fun open(request: Request, timeout: Duration): ResourceExchange {
            delay(1_500)
            if (request.url.host == "gone.example") throw UnknownHostException(request.url.host)
            return object : ResourceExchange {
                override val statusCode = 204
                override val timings = ResourceTimings(1, 2, 3, 4, "198.51.100.1")
                override fun cancel() {}
            }
        }
    }
    private val probe = ResourceProbe(fetch)
    private val engine = ResourceCheckEngine(
        concurrency = 2,
        measure = { t, id -> probe.measure(t, id) { clock } },
        pause = { ms -> delay(ms); clock = clock.plusMillis(if (asleep) 600_000 else ms) },
        now = { clock },
    )
    private val targets = listOf("open" to "204", "gone" to "204", "moved" to "200").mapIndexed { i, (name, expect) ->
        ResourceTarget(i + 1L, name, name, "https://$name.example/", expect, i.toLong())
    }
    private val coordinator = ResourceCheckCoordinator(
        ResourceCheckCoordinator.Deps(
            reachable = { true },
            targets = { targets },
            runSweep = { list, id -> engine.sweep(list, id) },
            report = { _, results -> reported += results },
            persist = {},
            slept = { engine.slept(it) },
        ),
        SweepGate(now = { clock }),
    )

    @Test
    fun aPassMeasuresEachSiteReportsItAndHoldsTheNextAutomaticOne() = runTest {
        val sweep = coordinator.run(0, force = false)!!
        assertEquals(listOf("ok" to true, "dns" to false, "http" to false), sweep.rows.map { it.result!!.phase to it.result!!.ok })
        assertEquals("198.51.100.1", sweep.rows[0].result!!.resolvedIP)
        assertEquals(listOf(3), reported.map { it.size })
        assertNull(coordinator.run(0, force = false))
        assertNotNull(coordinator.run(0, force = true))
        assertEquals(2, reported.size)
    }

    @Test
    fun aPassTheDeviceSleptThroughIsKeptForTheScreenOnly() = runTest {
        asleep = true
        val sweep = coordinator.run(0, force = true)!!
        assertEquals(3, sweep.settledCount)
        assertEquals(emptyList<List<ResourceResult>>(), reported)
    }

    @Test
    fun aPassThroughTheVPNMeasuresEachSiteOnTheRoadOutsideItBeside() = runTest {
        val through = ResourceCheckEngine(
            concurrency = 2,
            measure = { t, id -> ResourceResult(id, t.targetID, false, "tcp", 0, 0, 0, 0, 0, "", "no answer", clock) },
            pause = { delay(it) },
            now = { clock },
            baseline = { t -> probe.measure(t, 0) { clock } },
        )
        val sweep = through.sweep(targets, 7)
        assertEquals(listOf(true, false, false), sweep.rows.map { it.baseline!!.ok })
        assertEquals(listOf(7L, 0L), sweep.wireResults.map { it.serverID }.distinct())
    }
}
