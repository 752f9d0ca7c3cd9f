/*
 * Measures TCP connect latency in milliseconds by timing real socket connects on an injectable
 * dispatcher, and resolves host names to IP address text. Each probe makes one fresh socket from
 * the factory and times its connect with the injected nanosecond clock. It hands offCaller a cut
 * action that closes the socket, and the socket is also closed when the probe finishes.
 */
package com.valsalia.android.ui.speedtest

import com.valsalia.core.engines.TCPPing
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [TCPPing] timed by real socket connects.
 */
class SocketTCPPing(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = System::nanoTime,
    private val newSocket: () -> Socket = { Socket() },
) : TCPPing {

    /** The host resolved to its IP address, or null when it can't be resolved. */
    override suspend fun resolve(host: String): String? = withContext(io) {
        try {
            InetAddress.getByName(host).hostAddress
        } catch (_: Exception) {
            null
        }
    }

    override suspend fun probe(host: String, port: Int, timeout: Duration): Double? {
        // Ports outside 1..65535 give null before any socket is made.
        if (port !in 1..65535) return null
        // Socket.connect takes an Int, and zero there means no timeout, so the value is clamped
        // into 1..Int.MAX_VALUE; a zero timeout becomes 1 ms.
        val millis = timeout.toLong(DurationUnit.MILLISECONDS).coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        val socket = newSocket()
        return offCaller(
            io,
            cut = { socket.closeQuietly() },
        ) {
            try {
                var sample: Double? = null
                val address = InetSocketAddress(host, port)
                // An unresolvable host yields no sample.
                if (!address.isUnresolved) {
                    socket.tcpNoDelay = true
                    val start = clock()
                    socket.connect(address, millis)
                    // Nanoseconds become fractional milliseconds: 2,500,000 ns gives 2.5.
                    sample = (clock() - start) / 1_000_000.0
                }
                sample
            } catch (_: IOException) {
                null
            } catch (_: IllegalArgumentException) {
                // Defensive: an odd host/port the enclosing validation missed.
                null
            } catch (_: SecurityException) {
                null
            } finally {
                // Runs on success and on every caught failure.
                socket.closeQuietly()
            }
        }
    }

    // Swallows IOException on close so that cleanup doesn't replace the probe's result.
    private fun Socket.closeQuietly() {
        try {
            close()
        } catch (_: IOException) {
            // Best effort.
        }
    }
}
