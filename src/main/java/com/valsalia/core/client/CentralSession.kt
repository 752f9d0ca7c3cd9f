/*
 * Builds the OkHttp clients used to reach the central service. Every client can be sent through an
 * HTTP proxy on the loopback address when a port is given; otherwise it connects directly. make
 * uses 5-second phase timeouts under a 30-second limit for the whole call, and adds certificate
 * and name checks only when an expected host is given. diagnostic uses one caller-chosen timeout
 * for every phase and keeps the default TLS setup.
 */
package com.valsalia.core.client

import com.valsalia.core.config.ReachTargets
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.cert.X509Certificate
import javax.net.SocketFactory
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.OkHttpClient

object CentralSession {

    const val doorHost = "127.0.0.1"

    val requestTimeout: Duration = 5.seconds

    val resourceTimeout: Duration = 30.seconds

    fun diagnostic(
        timeout: Duration,
        through: CentralCandidate,
        socketFactory: SocketFactory = SocketFactory.getDefault(),
    ): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(timeout)
            .readTimeout(timeout)
            .writeTimeout(timeout)
            .socketFactory(socketFactory)
        // A candidate whose via is null, or has no port, gives a direct connection.
        routeThroughDoor(builder, through.via?.port)
        return builder.build()
    }

    fun routeThroughDoor(cfg: OkHttpClient.Builder, port: Int?) {
        // Leaves the builder unchanged for a null port, so any proxy set before stays in place.
        port ?: return
        cfg.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(doorHost, port)))
    }

    // The host name is already checked by ExpectedHostTrust during the handshake.
    private val nameCheckedByTrust = HostnameVerifier { _, _ -> true }

    fun holdToName(
        cfg: OkHttpClient.Builder,
        expectedHost: String,
        anchors: List<X509Certificate>? = null,
        pins: Set<String> = CAPins.production,
    ): OkHttpClient.Builder {
        val trust = ExpectedHostTrust(expectedHost, ReachTargets.centralNames, anchors, pins)
        // Null key managers mean no client certificate is offered, and null randomness uses the
        // platform default.
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        // The same trust object goes to both the socket factory and the builder, so OkHttp checks
        // chains with it.
        return cfg.sslSocketFactory(tls.socketFactory, trust).hostnameVerifier(nameCheckedByTrust)
    }

    fun make(
        expectedHost: String? = null,
        proxyPort: Int? = null,
        socketFactory: SocketFactory = SocketFactory.getDefault(),
        anchors: List<X509Certificate>? = null,
        pins: Set<String> = CAPins.production,
    ): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(requestTimeout)
            .readTimeout(requestTimeout)
            .writeTimeout(requestTimeout)
            .callTimeout(resourceTimeout)
            .socketFactory(socketFactory)
        routeThroughDoor(builder, proxyPort)
        // Without an expected host, the client keeps OkHttp's default certificate and host name
        // checks.
        expectedHost ?: return builder.build()
        return holdToName(builder, expectedHost, anchors, pins).build()
    }
}
