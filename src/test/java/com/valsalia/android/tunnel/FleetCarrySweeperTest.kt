package com.valsalia.android.tunnel

import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.client.CentralClient
import com.valsalia.core.engines.CarryReportQueue
import com.valsalia.core.engines.CarrySweepRun
import com.valsalia.core.engines.NodeCarryBridge
import com.valsalia.core.engines.NodeCarryEngine
import com.valsalia.core.engines.NodeCarryNames
import com.valsalia.core.engines.NodeCarryReporter
import com.valsalia.core.engines.NodeDialWatch
import com.valsalia.core.logic.CarrySweepMemoryGuard
import com.valsalia.core.logic.FleetSweepSchedule
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.Server
import com.valsalia.stubs.central.CentralStandIn
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The tunnel's carry sweep: a pass the schedule starts measures the list, files it and reports it to Central's stand-in. */
class FleetCarrySweeperTest {
    private val central = CentralStandIn.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun stop() {
        scope.coroutineContext[kotlinx.coroutines.Job]?.cancel()
        central.stop()
    }

    private fun server(id: Long) = Server(
        id, "node-$id", "NL", "10.0.0.$id:51820", "k", "10.8.0.$id", listOf("0.0.0.0/0"), null, frontPort = 8443,
    )

    @Test
    fun aPassFilesWhatItMeasuredAndReportsItToCentral() = runBlocking {
        val token = CentralClient(central.baseURL.toHttpUrl(), null, "0.16.7", OkHttpClient(), { "credential" })
            .login("anna@valsalia.test", "anna-password", "pub", "Phone").deviceToken
        val client = CentralClient(central.baseURL.toHttpUrl(), token, "0.16.7", OkHttpClient(), { "credential" })
        val outcomes = LinkedBlockingQueue<CentralClient.ReportOutcome>()
        val memory = CarryMemoryStore(Files.createTempDirectory("carry").toFile(), log = {})
        val store = DiskFleetSweepStore(memory, servers = { listOf(server(1), server(2)) }, sharing = { true })
        val hands = FleetSweepHands(
            clock = { Instant.now() },
            sleep = { delay(it) },
            spawn = { _, body -> FleetSweepHands.Spawned(scope.launch { body() }) },
            told = {},
            writes = { it() },
            footprint = { 20 },
            sampleFootprint = { 20 },
            ceilings = CarrySweepMemoryGuard.android,
            installProbes = {},
            prepareNames = { NodeCarryNames.Prepared(emptyMap(), null) },
            makeRun = { prepared, asn ->
                val run = CarrySweepRun(
                    NodeCarryEngine.live(
                        bridge = NodeCarryBridge,
                        front = { _, _, _, progress -> progress(4096); NodeCarryStepResult.ok(30, 4096, 4096, 1000) },
                        awgHandshake = { _, _, _ -> NodeCarryEngine.AWGSteps(NodeCarryStepResult.ok(40, null, null, null), NodeCarryStepResult.pending) },
                        central = CentralCandidate(central.baseURL.toHttpUrl(), "central.example"),
                        carryTargetIP = prepared.carryTargetIP, names = prepared.names, width = 1, asn = asn, network = { "wifi" },
                    ),
                )
                FleetSweepHands.Run(run.sweepID) { servers, active, reason, hold -> run.run(servers, active, NodeDialWatch(), reason, onPicture = hold) }
            },
            send = { batch ->
                val payload = NodeCarryReporter().payload(batch.units, batch.sweepID, batch.networkType, batch.origin)
                CarryReportQueue.Sent(client.reportNodeProbes(payload).also { outcomes += it }, batch.units.size.toLong())
            },
            signedIn = { true },
        )
        val ends = LinkedBlockingQueue<FleetSweepSchedule.PassEnd>()
        val sweeper = FleetCarrySweeper(store, hands, 0, {}, { "wifi" }, {}, { ends += it })
        sweeper.start()
        sweeper.session(true)
        sweeper.providerAnswered(PublicPlace("198.51.100.7", "Netherlands", "NL", null, 64500), 64500, 0)

        val end = ends.poll(20, TimeUnit.SECONDS)
        assertNotNull(end)
        assertEquals(64500L, end!!.asn)
        assertTrue(!end.cutShort && !end.measuredNothing)
        assertEquals(setOf(1L, 2L), memory.loadNodeCarrySweep()?.rows?.map { it.serverID }?.toSet())
        val outcome = outcomes.poll(20, TimeUnit.SECONDS) as CentralClient.ReportOutcome.Delivered
        assertTrue(outcome.landed > 0 && outcome.refused.isEmpty())
        sweeper.stop("the test ended")
    }
}
