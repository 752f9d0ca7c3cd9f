package com.valsalia.core.engines

import com.valsalia.core.logic.PingKnock
import com.valsalia.core.models.Server
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PreConnectProberTest {
    private fun server(id: Long, host: String, pingable: Boolean = true, pingKey: String? = null) = Server(
        id, "valsalia-node-$id", "NL", "$host:51820", "k", "10.8.0.$id", listOf("0.0.0.0/0"), null, pingable = pingable, pingKey = pingKey,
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
    fun aKnockAnsweredWithTheKeyHoldersProofInTwoWritesIsAProof() = runBlocking {
        ServerSocket(0, 8, InetAddress.getByName("127.0.0.1")).use { listening ->
            val witness = thread {
                listening.accept().use { socket ->
                    val request = socket.getInputStream().bufferedReader().readLine()
                    val nonce = request.substringAfter("n=").take(32)
                    val proof = PingKnock.tag("pair-key", PingKnock.pongDomain, PingKnock.bytesFromHex(nonce)!!)
                    val out = socket.getOutputStream()
                    // The head and half the proof, then the rest: the declared length holds the read open.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 32\r\n\r\n${proof.take(16)}".toByteArray()); out.flush()
                    Thread.sleep(300)
                    out.write(proof.drop(16).toByteArray()); out.flush()
                }
            }
            val prober = PreConnectProber({ listOf(server(1, "127.0.0.1", pingKey = "pair-key")) }, port = listening.localPort, timeout = 2.seconds)
            val results = mutableListOf<PreConnectProber.Result>()
            prober.onResults = { results += it }

            assertTrue(prober.tickAll())
            witness.join()
            assertEquals(listOf(true), results.map { it.ok })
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
