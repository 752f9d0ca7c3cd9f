package com.valsalia.android.ui.recording

import com.valsalia.android.tunnel.MeasureAnswer
import com.valsalia.android.tunnel.MeasureRefusal
import com.valsalia.android.tunnel.TunnelFetchResult
import com.valsalia.android.ui.sites.OkHttpResourceFetch
import com.valsalia.core.client.awaitResponse
import com.valsalia.core.engines.RoadProbe
import com.valsalia.core.logic.DNSMessage
import com.valsalia.core.logic.DirectResolution
import com.valsalia.core.logic.RoadLeg
import com.valsalia.core.models.TrafficRecording
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import javax.net.SocketFactory
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okio.Buffer

/**
 * The three measurements behind one [RoadProbe.Legs]:
 *
 * - THE OWN ROAD is asked through the tunnel via [throughTunnel]. When the tunnel
 *   cannot measure (no tunnel, no session, outside the tunnel, not in this build), the
 *   name is fetched directly instead and classified as the own road's answer.
 * - THE DIRECT LEG is a fetch over the socket factory of the physical interface
 *   ([physical]).
 * - THE DNS LEG is [resolve] against the same physical interface.
 *
 * @param throughTunnel asks the tunnel to fetch a URL.
 * @param physical the physical interface, or null when none is available.
 * @property fetch injectable for tests; default is a real fetch.
 */
class RecordingLegs(
    private val throughTunnel: suspend (targetURL: String) -> MeasureAnswer<TunnelFetchResult>,
    private val physical: () -> Road?,
    private val fetch: suspend (url: HttpUrl, sockets: SocketFactory?) -> Counted =
        ::fetchCounting,
    private val resolve: suspend (name: String, road: Road) -> DirectResolution? =
        { name, road -> resolveDirect(name, road.bind) },
    /** Wall-clock bound on ONE leg's whole ask. */
    private val perName: Duration = TrafficRecording.roadPerNameTimeout,
    /** The DNS leg's own timeout. */
    internal val dnsTimeout: Duration = DNS_TIMEOUT,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {
    /** The physical interface the direct and DNS legs run over. */
    class Road(val sockets: SocketFactory, val bind: ((DatagramSocket) -> Unit)?)

    /**
     * What the fetching machinery got from one name: the status and byte count on an
     * answer, or the failure that produced none. [ms] is the wall-clock the whole fetch
     * took, answer or failure.
     */
    class Counted(
        val status: Int?,
        val promised: Int?,
        val received: Int,
        val complete: Boolean,
        val ms: Int,
        val failure: Throwable?,
    )

    /** The executor's `Legs`, wired. [withheld] is consulted first by the direct and
     *  DNS legs: a non-null reason leaves the direct leg NotMeasured and the DNS leg
     *  unanswered. Without a physical interface the direct leg is NotMeasured. */
    fun legs(withheld: suspend () -> String?): RoadProbe.Legs = RoadProbe.Legs(
        ownRoad = { name -> timed { ownRoad(name) } },
        direct = { name ->
            val reason = withheld()
            if (reason != null) {
                // The withheld reason is checked before the physical interface is looked up.
                RoadLeg.NotMeasured(reason)
            } else {
                val road = physical()
                if (road == null) RoadLeg.NotMeasured("no physical interface")
                else timed { direct(name, road) }
            }
        },
        directDNS = { name ->
            // The withheld slot answers for the DNS leg too.
            val road = if (withheld() == null) physical() else null
            if (road == null) null
            else withTimeoutOrNull(dnsTimeout) { resolve(name, road) }
        },
        withheld = withheld,
    )

    /** A leg is BOUNDED ([perName]): a leg that exceeds the budget ends as a Silent. */
    private suspend fun timed(leg: suspend () -> RoadLeg): RoadLeg {
        val mark = timeSource.markNow()
        // A leg that overruns perName is cancelled and reported as Silent with the time actually
        // spent.
        return withTimeoutOrNull(perName) { leg() }
            ?: RoadLeg.Silent(ms = mark.elapsedNow().inWholeMilliseconds.toInt())
    }

    /**
     * THE OWN ROAD. `Busy`/`TooSoon` refusals are re-asked after a short bounded pause,
     * as long as the pause still fits in the leg's budget; otherwise the leg is
     * NotMeasured.
     */
    internal suspend fun ownRoad(name: String): RoadLeg {
        // A name that cannot form a URL never reaches the tunnel.
        val url = urlOf(name)
            ?: return RoadLeg.NotHTTP("not a name that can be dialled")
        val mark = timeSource.markNow()
        // The first ask happens outside the loop. Only Busy and TooSoon ask again.
        var answer = throughTunnel(url.toString())
        while (true) {
            // Every branch returns except Busy and TooSoon, which loop back with a fresh answer.
            // The direct fallback passes null sockets when there is no physical interface.
            when (answer) {
                is MeasureAnswer.Measured ->
                    return RecordingFailures.ofTunnel(answer.result)
                is MeasureAnswer.Refused -> when (answer.why) {
                    // The tunnel is not measurable from here: fetch directly instead.
                    MeasureRefusal.NoTunnel,
                    MeasureRefusal.NoSession,
                    MeasureRefusal.OutsideTunnel,
                    MeasureRefusal.NotInThisBuild,
                    -> return answered(fetch(url, physical()?.sockets), own = true)
                    MeasureRefusal.Busy, MeasureRefusal.TooSoon -> {
                        // A Busy pause is always BUSY_PAUSE_MS. A TooSoon pause follows
                        // retryAfterMs, clamped to the range from BUSY_PAUSE_MS to perName. For
                        // example, retryAfterMs 0 gives 250 ms.
                        val pause = (if (answer.why == MeasureRefusal.TooSoon)
                            answer.retryAfterMs.coerceIn(BUSY_PAUSE_MS, perName.inWholeMilliseconds)
                        else BUSY_PAUSE_MS)
                        // The leg's own budget: never another ask once it is spent.
                        if (mark.elapsedNow() + pause.milliseconds >= perName)
                            // With perName 10 s, 9.8 s already spent and a 250 ms pause, 10.05 s
                            // is at least 10 s, so the leg gives up instead of asking again.
                            return RoadLeg.NotMeasured("the tunnel's measure desk was busy")
                        delay(pause)
                        answer = throughTunnel(url.toString())
                        continue
                    }
                    // Elapsed time is measured from the first ask, including any pauses.
                    MeasureRefusal.TimedOut ->
                        return RoadLeg.Silent(ms = mark.elapsedNow().inWholeMilliseconds.toInt())
                    MeasureRefusal.Cancelled ->
                        return RoadLeg.NotMeasured("cancelled")
                    MeasureRefusal.SessionChanged, MeasureRefusal.Stale ->
                        return RoadLeg.NotMeasured("the tunnel's session changed under it")
                    else ->
                        return RoadLeg.NotMeasured("the tunnel's measure desk: ${answer.why.name}")
                }
            }
        }
    }

    /** THE DIRECT LEG over the physical interface. */
    internal suspend fun direct(name: String, road: Road): RoadLeg {
        val url = urlOf(name)
            ?: return RoadLeg.NotHTTP("not a name that can be dialled")
        return answered(fetch(url, road.sockets), own = false)
    }

    private fun answered(c: Counted, own: Boolean): RoadLeg =
        when {
            // A status wins over any failure. No status and no failure is a Silent.
            c.status != null -> RoadLeg.Answered(
                status = c.status,
                ms = c.ms,
                received = c.received,
                promised = c.promised,
                complete = c.complete,
            )
            c.failure == null -> RoadLeg.Silent(ms = c.ms)
            // The own road's failure is classified as a URL error, the direct leg's as
            // a fetch failure.
            own -> RoadProbe.classify(RecordingFailures.urlError(c.failure), ms = c.ms)
            else -> RoadProbe.classifyDirect(RecordingFailures.fetchFailure(c.failure), ms = c.ms)
        }

    companion object {
        /** The DNS leg's default timeout. */
        val DNS_TIMEOUT: Duration = 3.seconds

        /** A busy desk is re-asked after this short pause. */
        internal const val BUSY_PAUSE_MS: Long = 250

        /** The User-Agent every fetch sends. */
        internal const val BROWSER_USER_AGENT =
            "Mozilla/5.0 (iPhone; CPU iPhone OS 18_0 like Mac OS X) AppleWebKit/605.1.15 " +
                "(KHTML, like Gecko) Version/18.0 Mobile/15E148 Safari/604.1"

        internal const val BROWSER_ACCEPT = "text/html,application/xhtml+xml"

        /** The `https://{name}/` URL, or null when it does not parse or has no host. */
        internal fun urlOf(name: String): HttpUrl? =
            "https://$name/".toHttpUrlOrNull()?.takeIf { it.host.isNotEmpty() }

        /**
         * Fetches [url] and counts AT MOST [cap] body bytes, then stops. Each fetch uses
         * its own client over the shared base, bound to [sockets] when given, and
         * retires it after the one request.
         */
        suspend fun fetchCounting(
            url: HttpUrl,
            sockets: SocketFactory?,
            cap: Int = TrafficRecording.roadBodyCap,
            timeout: Duration = TrafficRecording.roadPerNameTimeout,
        ): Counted = withContext(Dispatchers.IO) {
            // One duration bounds connect, read, write and the whole call alike.
            val duration = timeout.toJavaDuration()
            val builder = OkHttpResourceFetch.newBase().newBuilder()
                .connectTimeout(duration)
                .readTimeout(duration)
                .writeTimeout(duration)
                .callTimeout(duration)
                .retryOnConnectionFailure(false)
            // Without a factory the base client's default sockets are used.
            sockets?.let { builder.socketFactory(it) }
            val client = builder.build()
            // The clock starts after the client is built, so ms covers only the request and body.
            val clock = TimeSource.Monotonic.markNow()
            fun ms(): Int = clock.elapsedNow().inWholeMilliseconds.toInt()
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .header("User-Agent", BROWSER_USER_AGENT)
                    .header("Accept", BROWSER_ACCEPT)
                    // Identity payload: the count is of payload bytes.
                    .header("Accept-Encoding", "identity")
                    .header("Connection", "close")
                    .build()
                // An IOException before any response yields no status, so answered() classifies
                // its failure.
                val response = try {
                    client.newCall(request).awaitResponse()
                } catch (e: CancellationException) {
                    // Cancellation propagates instead of being reported as a fetch failure.
                    throw e
                } catch (e: IOException) {
                    return@withContext Counted(null, null, 0, false, ms(), e)
                }
                // The response is closed on every path, including the early stop at the cap.
                response.use {
                    val body = response.body
                    // An unknown length (-1) becomes null. A length beyond Int.MAX_VALUE is
                    // clamped rather than overflowing.
                    val promised = body.contentLength().takeIf { it >= 0 }?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
                    var received = 0
                    var complete = true
                    try {
                        val source = body.source()
                        val buffer = Buffer()
                        while (true) {
                            // The blocking read runs interruptibly so that cancelling the
                            // coroutine can break a stalled read.
                            val read = runInterruptible {
                                source.read(buffer, 8192L)
                            }
                            if (read < 0) break
                            // Each chunk is dropped after counting, so memory stays at one read of
                            // at most 8192 bytes whatever the body size.
                            buffer.clear() // released, not kept: only the count is the answer
                            received += read.toInt()
                            // At the default cap of 262,144 and full 8192-byte reads, this trips
                            // after 32 reads. A body of exactly cap bytes is therefore still
                            // reported incomplete.
                            if (received >= cap) {
                                // The cap is our stop: never report more than was asked for.
                                received = received.coerceAtMost(cap)
                                complete = false
                                break
                            }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: IOException) {
                        // A body that broke off reports what arrived, as incomplete.
                        complete = false
                    }

                    // A body that broke off still counts as an answer. Only complete shows it.
                    Counted(
                        status = response.code,
                        promised = promised,
                        received = received,
                        complete = complete,
                        ms = ms(),
                        failure = null,
                    )
                }
            } finally {
                // Each fetch builds its own client, so its threads and pooled connections are
                // released here on every path, answer or failure.
                client.dispatcher.executorService.shutdown()
                client.connectionPool.evictAll()
            }
        }

        /**
         * THE DNS LEG: one query for [name] sent to [server] from a socket prepared by
         * [bind]. Null when there is no query, no socket, no matching answer, or the
         * wire fails.
         *
         * [timeout], [id] and [server] are the tests' seams; an answer counts only when
         * its [id] and name match the query.
         */
        suspend fun resolveDirect(
            name: String,
            bind: ((DatagramSocket) -> Unit)?,
            server: InetSocketAddress = System.getProperty("valsalia.direct.dns")
                ?.let { InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }
                ?: InetSocketAddress("77.88.8.8", 53),
            timeout: Duration = DNS_TIMEOUT,
            id: Int = Random.nextInt(0, 0x10000),
        ): DirectResolution? {
            // The wanted name is lowercased with leading and trailing dots trimmed, so
            // "Example.COM." is compared as "example.com".
            val want = name.lowercase().trim('.')
            // A name that yields no query returns null before any socket is opened.
            val query = DNSMessage.query(id = id, name = name) ?: return null
            return try {
                runInterruptible(Dispatchers.IO) {
                    // The socket is bound to the physical interface before it connects or sends,
                    // so the query leaves over that interface.
                    DatagramSocket().use { socket ->
                        bind?.invoke(socket)
                        // Java treats a socket timeout of 0 as wait forever, so a sub-millisecond
                        // timeout is raised to 1 ms rather than truncated to 0.
                        socket.soTimeout = timeout.inWholeMilliseconds.toInt().coerceAtLeast(1)
                        // A connected datagram socket only receives from this server, so stray
                        // datagrams from other senders are never read.
                        socket.connect(server)
                        socket.send(DatagramPacket(query, query.size))
                        val buffer = ByteArray(4096)
                        val packet = DatagramPacket(buffer, buffer.size)
                        socket.receive(packet)
                        // Only the bytes actually received are parsed, not the rest of the
                        // 4096-byte buffer.
                        val answer = DNSMessage.parseAnswer(buffer.copyOf(packet.length))
                            ?: return@use null
                        // A reply to another query id or another name is not accepted as this
                        // name's answer.
                        if (answer.id != id || answer.name != want) return@use null
                        if (answer.rcode != 0) DirectResolution.Refused(answer.rcode)
                        else DirectResolution.Addresses(answer.addresses, answer.truncated)
                    }
                }
            } catch (e: CancellationException) {
                // CancellationException is an IllegalStateException, so without this rethrow the
                // RuntimeException branch below would swallow cancellation as a null answer.
                throw e
            } catch (e: IOException) {
                // A receive timeout is an IOException, so an unanswered query ends here as null.
                null
            } catch (e: RuntimeException) {
                null
            }
        }
    }
}
