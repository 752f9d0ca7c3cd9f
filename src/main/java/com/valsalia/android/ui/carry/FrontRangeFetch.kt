package com.valsalia.android.ui.carry

import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.central.NetworkReading
import com.valsalia.core.client.CAPins
import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.client.CentralSession
import com.valsalia.core.client.ControlFront
import com.valsalia.core.engines.FrontCarryProbe
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server
import java.security.cert.X509Certificate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.net.SocketFactory
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okio.Buffer
import java.util.concurrent.CancellationException

/**
 * A bounded ranged fetch against a fronting host, measuring the HTTP status
 * and how many body bytes arrived.
 *
 * Cancelling a coroutine does not unblock a thread stuck in a blocking socket
 * read, so the blocking work runs on a private cached thread pool rather than
 * `Dispatchers.IO`: a read that hangs until its deadline only ever holds one
 * of this type's own workers.
 */
class FrontRangeFetch(
    private val network: NetworkReading,
    /** Trust anchors handed to [CentralSession.holdToName]; `null` keeps its default. */
    private val anchors: List<X509Certificate>? = null,
    private val pins: Set<String> = CAPins.production,
    private val socketFactory: SocketFactory = SocketFactory.getDefault(),
) {

    /**
     * The front step for [server]: a ranged fetch of Central's [host] through the node's front
     * port, 32 KiB when [wantVolume], else 4 KiB, read as the step by [FrontCarryProbe.result].
     */
    suspend operator fun invoke(
        host: String,
        server: Server,
        wantVolume: Boolean,
        onProgress: (Long) -> Unit,
    ): NodeCarryStepResult {
        val wanted = if (wantVolume) 32 * 1024L else 4 * 1024L
        val front = ControlFront.from(listOf(server)).firstOrNull()
            ?: return NodeCarryStepResult.disabled("this node has no front port")
        val url = front.candidate(host).baseURL.newBuilder()
            .addPathSegments(CentralEndpoint.probePath.trimStart('/')).build()
        return FrontCarryProbe.result(fetch(url, host, host, wanted, CentralSession.resourceTimeout, onProgress), wanted)
    }

    /**
     * [url] is what OkHttp dials; [hostHeader] is the hostname the request
     * claims in its `Host` header, and [expectedHost] the name the connection
     * is held to by [CentralSession.holdToName].
     *
     * The client is HTTP/1.1 only, never retries, and is shut down and its
     * pool emptied once the fetch ends. At most [bytes] body bytes are read,
     * within [timeout].
     *
     * Returns `null` when the network's fingerprint is unknown.
     */
    suspend fun fetch(
        url: HttpUrl,
        hostHeader: String,
        expectedHost: String,
        bytes: Long,
        timeout: Duration,
        /** Called on the probe worker thread after every chunk with the running total. */
        onProgress: (Bytes: Long) -> Unit,
    ): FrontCarryProbe.Fetched? {
        // This returns before any client is built.
        if (network.fingerprint() == "unknown") return null

        val candidate = CentralCandidate(url, expectedHost, hostHeader)
        val client = CentralSession.holdToName(
            CentralSession.diagnostic(timeout, candidate, socketFactory).newBuilder()
                .callTimeout(timeout)
                .retryOnConnectionFailure(false)
                .protocols(listOf(Protocol.HTTP_1_1)),
            expectedHost, anchors, pins,
        ).build()

        // The range is inclusive at both ends, so 1000 bytes becomes "bytes=0-999".
        val request = Request.Builder()
            .url(url)
            .header("Host", hostHeader)
            .header("Range", "bytes=0-${bytes - 1}")
            .header("User-Agent", "ValsaLia-probe/1")
            // Uncompressed, so the counted bytes are the body bytes as sent.
            .header("Accept-Encoding", "identity")
            // One sample, one connection: nothing is kept alive afterwards.
            .header("Connection", "close")
            .get()
            .build()

        val call = client.newCall(request)
        val code = AtomicReference<Int?>(null)
        val received = AtomicLong(0L)
        // The clock starts before the work is queued, so the reported milliseconds include
        // connecting and waiting for a worker.
        val start = System.nanoTime()
        val done = CompletableDeferred<Unit>()

        threads.execute {
            try {
                call.execute().use { response ->
                    // Read at most [bytes] body bytes, in chunks of at most CHUNK.
                    code.set(response.code)
                    val source = response.body.source()
                    val buffer = Buffer()
                    while (received.get() < bytes) {
                        // This never asks for more than is left. For example, 20000 bytes are read
                        // as 8192, 8192 and then 3616.
                        val want = min(CHUNK, bytes - received.get())
                        val n = source.read(buffer, want)
                        // A negative count is end of stream, when the body is shorter than the
                        // range asked for.
                        if (n < 0) break
                        // The data is discarded at once, so memory stays at one chunk however
                        // large the range.
                        buffer.clear()
                        onProgress(received.addAndGet(n))
                    }
                }
            } catch (_: Exception) {
                // A failure leaves the status and byte count as far as they got.
            } finally {
                // Completing in finally means the await above always returns, whether the call
                // succeeded, failed or threw an error that is not caught here.
                done.complete(Unit)
            }
        }

        try {
            try {
                done.await()
            } catch (cancelled: CancellationException) {
                // A cancellation seen while this coroutine is still active is not the caller's
                // own, so it is rethrown unchanged.
                if (coroutineContext.isActive) throw cancelled
                // The caller was cancelled: stop the call and wait for the
                // worker to finish before cleaning up.
                call.cancel() // unblocks execute()/read() with IOException
                // Waiting without cancellation keeps the client from being shut down under a
                // worker that is still reading, and leaves the status and byte count final.
                withContext(NonCancellable) { done.await() }
            }
        } finally {
            // On every path out, the client's dispatcher is shut down and its pool emptied.
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }

        // The status is null when no response arrived.
        return FrontCarryProbe.Fetched(
            code.get(),
            received.get(),
            (System.nanoTime() - start) / 1_000_000,
        )
    }

    private companion object {
        const val CHUNK = 8192L

        /** Stable thread names make a live dump readable mid-hang. */
        private val made = AtomicInteger()

        /** Idle workers are reaped, so the pool never ratchets itself up. */
        val threads: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "valsalia.carry.front-${made.incrementAndGet()}")
                .apply { isDaemon = true }
        }
    }
}
