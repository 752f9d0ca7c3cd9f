package com.valsalia.core.engines

import com.valsalia.core.models.Server
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PreConnectProberTest {
    private fun server(id: Long, host: String, pingable: Boolean = true) = Server(
        id, "valsalia-node-$id", "NL", "$host:51820", "k", "10.8.0.$id", listOf("0.0.0.0/0"), null, pingable = pingable,
    )

    @Test
    fun aRoundMeasuresThePingableNodesAndSaysWhoDidNotAnswer() = runBlocking {
        ServerSocket(0, 8, InetAddress.getByName("127.0.0.1")).use { listening ->
            val prober = PreConnectProber(
                { listOf(server(1, "127.0.0.1"), server(2, "127.0.0.2"), server(3, "127.0.0.1", pingable = false)) },
                port = listening.localPort, timeout = 2.seconds,
            )
            val results = mutableListOf<PreConnectProber.Result>()
            var line = ""
            prober.onResults = { results += it }
            prober.onRound = { line = it }

            assertTrue(prober.tickAll())
            assertEquals(listOf(1L to true, 2L to false), results.sortedBy { it.serverID }.map { it.serverID to it.ok })
            assertTrue(line, line.startsWith("2 nodes in ") && line.endsWith(", 1 no answer: 2"))
            // A round measured moments ago is not repeated inside the window.
            assertFalse(prober.tickAll(unlessMeasuredWithin = 30.seconds))
        }
    }

    @Test
    fun aHandshakeThatHeardNothingCountsOnlyWhenTheRoundSawAProof() {
        val held = PreConnectProber.keyedOutcome(2, handshook = true, figure = 42, heard = false, proof = false, at = Instant.EPOCH)
        assertEquals(listOf(false), PreConnectProber.vouched(listOf(held), roundProved = false).map { it.ok })
        assertEquals(listOf(42), PreConnectProber.vouched(listOf(held), roundProved = true).map { it.latencyMs })
        val silent = PreConnectProber.keyedOutcome(3, handshook = true, figure = 42, heard = true, proof = false, at = Instant.EPOCH)
        assertEquals(listOf(false), PreConnectProber.vouched(listOf(silent), roundProved = true).map { it.ok })
    }
}
