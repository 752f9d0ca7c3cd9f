package com.valsalia.core.engines

import com.valsalia.core.config.PrefixComplement
import com.valsalia.core.logic.DiagnosticText
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.SocketFactory
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns a name into numeric addresses ([resolve]) and opens a real channel to
 * a numeric address and port ([tcp]).
 *
 * Everything here runs off the main thread on its own.
 */
object RawReach {

    /** The result of one [tcp] attempt: whether it connected, after how long, and a detail line. */
    data class Outcome(
        val ok: Boolean,
        val ms: Int,
        val detail: String,
    )

    /**
     * A name resolved locally, for showing as a set of addresses. `ms` is
     * null when the name did not resolve, and `detail` then says why.
     */
    data class Resolution(
        val addresses: List<String>,
        val ms: Int?,
        val detail: String,
    )

    /** resolves [host] and reports how long it took. */
    suspend fun resolve(host: String): Resolution = withContext(Dispatchers.IO) {
        val start = TimeSource.Monotonic.markNow()
        val all = try {
            InetAddress.getAllByName(host)
        } catch (e: UnknownHostException) {
            return@withContext Resolution(emptyList(), ms = null, detail = e.message ?: e.toString())
        }
        val ms = elapsed(start)
        /**
         * Addresses differing only by zone id collapse into one entry.
         */
        val numeric = all.map(::numericHost).filter { it.isNotEmpty() }.distinct()
        Resolution(addresses = numeric, ms = ms, detail = "")
    }

    /**
     * `getHostAddress` leaves a zone id on a scoped v6 address; re-serialising
     * from the raw bytes drops it and keeps one canonical form.
     */
    private fun numericHost(a: InetAddress): String =
        if (a is Inet6Address) PrefixComplement.ntop(a.address, PrefixComplement.Family.V6)
        else a.hostAddress

    /**
     * One connect to a literal address and port with a hard [timeout]. The
     * address is built from its bytes, so no name is ever resolved here.
     */
    suspend fun tcp(
        address: String,
        port: Int,
        timeout: Duration,
        socketFactory: SocketFactory = SocketFactory.getDefault(),
    ): Outcome {
        if (port !in 0..65535) return Outcome(ok = false, ms = 0, detail = "bad port")
        val addr = literalAddress(address) ?: return Outcome(false, 0, "not an IP address")
        // Timing starts before the dispatcher switch, so `ms` includes that wait.
        val start = TimeSource.Monotonic.markNow()
        return withContext(Dispatchers.IO) {
            val socket = try {
                socketFactory.createSocket()
            } catch (e: IOException) {
                return@withContext Outcome(false, elapsed(start),
                    DiagnosticText.condense(e.toString()))
            }
            // A watchdog that closes the socket on cancellation, so a blocking
            // connect() returns instead of running on to its timeout.
            val watchdog = launch(start = CoroutineStart.UNDISPATCHED) {
                try { awaitCancellation() } finally { closeQuietly(socket) }
            }
            try {
                // connect() treats 0 as "wait forever", so a sub-millisecond timeout is raised to
                // 1 ms, and anything above Int.MAX_VALUE ms is capped to fit the Int parameter.
                socket.connect(InetSocketAddress(addr, port), timeout.inWholeMilliseconds.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt())
                Outcome(true, elapsed(start), "tcp/$port")
            } catch (_: SocketTimeoutException) {
                // If the watchdog closed the socket, this rethrows the cancellation instead of
                // reporting a failed attempt.
                ensureActive()
                // Whole seconds truncate, so a 1500 ms timeout reads "1 s".
                Outcome(false, elapsed(start), "no answer within ${timeout.inWholeSeconds} s")
            } catch (e: IOException) {
                // Closing the socket from the watchdog surfaces here as an IOException; a
                // cancelled caller must not get it back as an Outcome.
                ensureActive()
                Outcome(false, elapsed(start), DiagnosticText.condense(e.toString()))
            } finally {
                // The watchdog never finishes on its own, and withContext would otherwise wait for
                // it forever.
                watchdog.cancel()
                closeQuietly(socket)
            }
        }
    }

    /** the address of a numeric IPv4 or IPv6 literal; null for anything else. */
    internal fun literalAddress(address: String): InetAddress? {
        // Only 4- or 16-byte literals reach getByAddress, so no lookup happens.
        val bytes = PrefixComplement.addressBytes(address, PrefixComplement.Family.V4)
            ?: PrefixComplement.addressBytes(address, PrefixComplement.Family.V6) ?: return null
        return InetAddress.getByAddress(bytes)
    }

    /** milliseconds since [since], saturated to the Int range; used by every `ms` field. */
    fun elapsed(since: TimeSource.Monotonic.ValueTimeMark): Int =
        since.elapsedNow().inWholeMilliseconds.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

    private fun closeQuietly(socket: Socket) {
        try { socket.close() } catch (_: IOException) { /* nothing left to do */ }
    }
}
