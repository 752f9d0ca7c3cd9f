package com.valsalia.android.tunnel

import android.content.Context
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import javax.net.SocketFactory
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Checks which witnesses can be reached over the physical network, outside the tunnel.
 * It only measures; the answer is handed on as a [FleetDriver.OffTunnelAnswer].
 */
internal class OffTunnelAsk(
    private val physical: () -> Physical?,
    private val connect: suspend (Physical, OffTunnelReach.Witness) -> Boolean = { p, witness ->
        handshake(p.sockets, witness, OffTunnelReach.timeout)
    },
) {

    /** One physical network: its name and the socket factory bound to it. */
    class Physical(
        val name: String,
        val sockets: SocketFactory,
    )

    /** `null` when there was no road at all — so no answer, rather than an empty one. */
    suspend fun ask(): FleetDriver.OffTunnelAnswer? {
        /**
         * A throwing lookup counts the same as no physical network.
         */
        val road = try { physical() } catch (_: Exception) { null } ?: return null
        return FleetDriver.OffTunnelAnswer(
            road.name,
            OffTunnelReach.answers { witness -> connect(road, witness) },
        )
    }

    companion object {

        /** Reads the physical network through [TunnelRoadReading]. */
        fun of(context: Context): OffTunnelAsk {
            val reading = TunnelRoadReading.of(context)
            // One reading is made here and reused by every [ask].
            return OffTunnelAsk({ reading.physical() })
        }

        /**
         * Whether a connection to [witness] over [sockets] succeeds within [timeout].
         * Cancelling closes the socket, and a task [work] rejects answers false.
         */
        internal suspend fun handshake(
            sockets: SocketFactory,
            witness: OffTunnelReach.Witness,
            timeout: Duration,
            work: Executor = Dispatchers.IO.asExecutor(),
        ): Boolean = suspendCancellableCoroutine { resume ->
            // The socket comes from the given factory, so it goes out over that network.
            val socket = try {
                sockets.createSocket()!!
            } catch (_: Exception) {
                // No cancellation handler exists yet, and there is no socket to close.
                resume.resume(false)
                return@suspendCancellableCoroutine
            }
            // Cancelling mid-connect closes the socket, so connect throws and the task ends; its
            // later resume is ignored.
            resume.invokeOnCancellation { quietly(socket) }
            try {
                work.execute {
                    val reached = try {
                        socket.connect(
                            InetSocketAddress(InetAddress.getByName(witness.address), witness.port),
                            timeout.inWholeMilliseconds.coerceIn(1, Int.MAX_VALUE.toLong()).toInt(),
                        )
                        true
                    } catch (_: Exception) {
                        false
                    } finally {
                        // The socket is closed whether or not it connected; only reachability is
                        // kept.
                        quietly(socket)
                    }
                    resume.resume(reached)
                }
            } catch (_: RejectedExecutionException) {
                // A rejected task must still answer, or the caller would wait forever.
                quietly(socket)
                resume.resume(false)
            }
        }

        private fun quietly(socket: Socket) {
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }
}
