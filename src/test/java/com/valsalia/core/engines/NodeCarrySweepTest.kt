package com.valsalia.core.engines

import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.logic.NodeCarryEvidence
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import java.time.Instant
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NodeCarrySweepTest {
    private fun server(id: Long) = Server(
        id, "node-$id", "NL", "10.0.0.$id:51820", "k", "10.8.0.$id", listOf("0.0.0.0/0"), null, frontPort = 8443,
    )

    @Test
    fun theSweepLeavesOurNodeAndTheDialledNodeAloneAndMeasuresTheRest() = runBlocking {
        val fronted = mutableListOf<Pair<String, Long>>()
        val shaken = mutableListOf<Long>()
        val engine = NodeCarryEngine.live(
            bridge = NodeCarryBridge,
            front = { host, s, _, progress -> fronted += host to s.id; progress(4096); NodeCarryStepResult.ok(30, 4096, 4096, 1000) },
            awgHandshake = { s, _, _ ->
                shaken += s.id
                NodeCarryEngine.AWGSteps(NodeCarryStepResult.ok(40, null, null, null), NodeCarryStepResult.pending)
            },
            central = CentralCandidate("https://central.example/".toHttpUrl(), "central.example"),
            carryTargetIP = null, names = emptyMap(), width = 2, asn = 64500, network = { "wifi" },
        )
        val pictures = mutableListOf<Int>()
        val finish = CarrySweepRun(engine).run(
            listOf(server(1), server(2), server(3)), activeServerID = 1, dialling = NodeDialWatch(2), reason = "test",
        ) { picture, _ -> pictures += picture.rows.size }

        val rows = finish.sweep.rows.associateBy { it.serverID }
        assertTrue(rows.getValue(1).steps.isEmpty())
        assertEquals("dialling", rows.getValue(2).step(NodeCarryStep.AwgHandshake)?.word)
        assertEquals(NodeCarryState.Ok, rows.getValue(3).step(NodeCarryStep.AwgHandshake)?.state)
        assertEquals(listOf(3L), shaken)
        assertEquals(setOf("central.example" to 2L, "central.example" to 3L), fronted.toSet())
        // Without the probe bridge its doors read as not measured rather than pending.
        assertEquals(NodeCarryState.NotMeasured, rows.getValue(3).step(NodeCarryStep.RealityAuth)?.state)
        assertEquals(NodeCarryState.NotMeasured, rows.getValue(3).step(NodeCarryStep.AwgTCP)?.state)
        assertTrue(pictures.isNotEmpty())
    }

    @Test
    fun aFrontThatFallsSilentAfterItsFirstByteIsCutAsStalledWithoutWaitingForIt() = runBlocking {
        var probeEnded = false
        val engine = NodeCarryEngine.live(
            bridge = NodeCarryBridge,
            front = { _, _, wantVolume, progress ->
                assertTrue(wantVolume)
                progress(1)
                try { awaitCancellation() } finally { probeEnded = true }
            },
            awgHandshake = { _, _, _ -> NodeCarryEngine.AWGSteps(NodeCarryStepResult.ok(40, null, null, null), NodeCarryStepResult.pending) },
            central = CentralCandidate("https://central.example/".toHttpUrl(), "central.example"),
            carryTargetIP = null, names = emptyMap(), width = 1, asn = null, network = { "wifi" },
        )
        val startedAt = System.nanoTime()
        val sweep = engine.sweep(listOf(server(2)), activeServerID = null, dialling = NodeDialWatch(null))
        val front = sweep.rows.single().step(NodeCarryStep.FrontCarry)!!

        // The idle gate (2 s) cuts the read long before the sweep's budget would have ended it.
        assertTrue((System.nanoTime() - startedAt) / 1_000_000 < 10_000)
        assertTrue(probeEnded)
        assertEquals(NodeCarryState.Failed, front.state)
        assertEquals("short(1b)", front.word)
        assertEquals(32L * 1024, front.wanted)
    }

    @Test
    fun anAwgSessionThatFallsSilentIsCutAsStalledRatherThanLeftToTheBudget() = runBlocking {
        val engine = NodeCarryEngine.live(
            bridge = NodeCarryBridge,
            front = { _, _, _, progress -> progress(4096); NodeCarryStepResult.ok(30, 4096, 4096, 1000) },
            awgHandshake = { _, _, progress -> progress(1); awaitCancellation() },
            central = CentralCandidate("https://central.example/".toHttpUrl(), "central.example"),
            carryTargetIP = null, names = emptyMap(), width = 1, asn = null, network = { "wifi" },
        )
        val row = engine.sweep(listOf(server(2)), activeServerID = null, dialling = NodeDialWatch(null)).rows.single()
        val carry = row.step(NodeCarryStep.AwgTCP)!!

        assertEquals(NodeCarryState.Failed, carry.state)
        assertEquals("short(1b)", carry.word)
        // Bytes came, so the session was up: the handshake is not called a dial that timed out.
        assertNotEquals("timeout", row.step(NodeCarryStep.AwgHandshake)?.word)
    }

    @Test
    fun aNodeHeldTwiceInAReportIsKeptOnceWhenReportsAreJoined() {
        fun row(id: Long, name: String) = NodeCarryRow(id, name, false, emptyMap())
        val twice = NodeCarrySweep(Instant.EPOCH, listOf(row(1, "first"), row(1, "second")))

        val merged = NodeCarryEvidence.merge(twice, NodeCarrySweep(Instant.EPOCH, listOf(row(2, "live"))))!!
        assertEquals(listOf("live", "first"), merged.rows.map { it.serverName })
        val written = NodeCarrySweep(Instant.EPOCH, emptyList()).writing(twice)
        assertEquals(listOf("first"), written.rows.map { it.serverName })
    }
}
