/*
 * Runs one HTTP request for core's resource checks on a client built per call from a shared base,
 * with the connect, read and write timeouts all set to the caller's timeout and a Connection:
 * close header added. A new Timings listener is attached to each call and stores a clock reading
 * as OkHttp reports each phase. Once awaitResponse yields the response, it is wrapped in an
 * Exchange together with that listener. The exchange turns the readings into a ResourceTimings
 * snapshot each time its timings are read, and its cancel stops the call and closes the response.
 */
package com.valsalia.android.ui.sites

import com.valsalia.core.client.awaitResponse
import com.valsalia.core.client.closeOnIO
import com.valsalia.core.engines.ResourceExchange
import com.valsalia.core.engines.ResourceFetch
import com.valsalia.core.engines.ResourceTimings
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.toJavaDuration
import okhttp3.Call
import okhttp3.Connection
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/** Core's resource fetch over OkHttp, timing each phase of one exchange. */
class OkHttpResourceFetch(
    private val base: OkHttpClient = newBase(),
    private val clock: () -> Long = System::nanoTime,
) : ResourceFetch {
    override suspend fun open(request: Request, timeout: Duration): ResourceExchange {
        val timings = Timings(clock)
        val deadline = timeout.toJavaDuration()
        // newBuilder keeps the base's settings (no redirects, no idle pool, no cookies), while the
        // timeouts and the listener set here apply only to this one call.
        val call = base.newBuilder()
            .connectTimeout(deadline)
            .readTimeout(deadline) // a stalled read dies at the same deadline
            .writeTimeout(deadline)
            .eventListener(timings)
            .build()
            .newCall(request.newBuilder().header("Connection", "close").build())
        val response = call.awaitResponse()
        return Exchange(call, response, timings)
    }

    class Exchange(
        val call: Call,
        private val response: Response,
        private val events: Timings,
    ) : ResourceExchange {
        /**
         * The status code is taken once, when the exchange is built, from the response already
         * received.
         */
        override val statusCode: Int = response.code

        /**
         * A getter, so each read builds a new snapshot from the phases recorded so far, and
         * readings not yet taken go in as null.
         */
        override val timings: ResourceTimings
            get() = events.snapshot()

        override fun cancel() {
            call.cancel()
            closeOnIO(response)
        }
    }

    /** The hop phases, in the order they happen; one request per instance. */
    class Timings(private val clock: () -> Long) : EventListener() {
        // Written from OkHttp's callbacks, read by snapshot().
        @Volatile private var dnsStart: Long? = null
        @Volatile private var dnsEnd: Long? = null
        @Volatile private var connectStart: Long? = null
        @Volatile private var connectEnd: Long? = null
        @Volatile private var tlsStart: Long? = null
        @Volatile private var tlsEnd: Long? = null
        @Volatile private var requestStart: Long? = null
        @Volatile private var responseStart: Long? = null
        /**
         * Starts empty, is set from the connect target, and is then overwritten by the address
         * that connectionAcquired reports.
         */
        @Volatile private var remote: String = ""

        override fun dnsStart(call: Call, domainName: String) { dnsStart = clock() }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            dnsEnd = clock()
        }

        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            connectStart = clock()
            // A socket address with no resolved address sets remote to the empty string.
            remote = inetSocketAddress.address?.hostAddress.orEmpty()
        }

        override fun secureConnectStart(call: Call) { tlsStart = clock() }

        override fun secureConnectEnd(call: Call, handshake: Handshake?) { tlsEnd = clock() }

        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
            connectEnd = clock()
        }

        /** The address of the connection actually used, also when no connect was made. */
        override fun connectionAcquired(call: Call, connection: Connection) {
            connection.route().socketAddress.address?.hostAddress?.let { remote = it }
        }

        override fun requestHeadersStart(call: Call) { requestStart = clock() }

        override fun responseHeadersStart(call: Call) { responseStart = clock() }

        /**
         * The fourth span runs from the start of sending the request headers to the start of the
         * response headers, so it covers the wait on the server but not the body download.
         */
        fun snapshot(): ResourceTimings = ResourceTimings(
            ResourceTimings.ms(dnsStart, dnsEnd),
            ResourceTimings.ms(connectStart, connectEnd),
            ResourceTimings.ms(tlsStart, tlsEnd),
            ResourceTimings.ms(requestStart, responseStart),
            remote,
        )
    }

    companion object {
        /**
         * One HTTP/1.1 exchange per connection: no pooling, no cache, no cookies, and
         * redirects never followed.
         */
        fun newBase(): OkHttpClient = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .cache(null)
            .cookieJar(CookieJar.NO_COOKIES) // no cookie survives a check
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .build()
    }
}
