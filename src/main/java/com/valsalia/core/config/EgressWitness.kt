package com.valsalia.core.config

import com.valsalia.core.client.ExpectedHostTrust
import java.net.UnknownHostException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * The "egress witness": a fixed HTTPS endpoint that reports the address traffic leaves from.
 *
 * The endpoint is pinned to the literal witness address; the witness host name is sent in the
 * `Host` header and is the name the pinned session trusts. A plain public door is kept as a fallback.
 */
object EgressWitness {
    /** Witness address the endpoint is pinned to. */
    const val address = "203.0.113.10"

    /** Witness host name, sent as `Host` and expected by the session's trust. */
    const val host = "egress.vendor.example"

    /** Pinned https endpoint to the literal witness address, unless the `valsalia.witness.url` setting points the
     *  witness at this machine. */
    val endpoint: HttpUrl get() = (System.getProperty("valsalia.witness.url") ?: "https://$address").toHttpUrl()

    /** Last-resort door used by the fallback carry, unless the `valsalia.witness.fallback.url` setting points it at
     *  this machine. */
    val fallbackEndpoint: HttpUrl
        get() = (System.getProperty("valsalia.witness.fallback.url") ?: "https://captive.apple.com/hotspot-detect.html").toHttpUrl()

    /** The URL to check, pure. Connected = the carried witness; disconnected = your own door. */
    fun url(connected: Boolean, door: HttpUrl): HttpUrl = if (connected) endpoint else door

    /** Carry request: the witness's exit-IP self-report at `api/whoami`, addressed by its host name. */
    val carryRequest: Request
        get() = Request.Builder()
            .url(endpoint.newBuilder().addPathSegments("api/whoami").build())
            .get()
            .header("Host", host)
            .build()

    /** Plain GET of the fallback door. */
    val fallbackCarryRequest: Request
        get() = Request.Builder().url(fallbackEndpoint).get().build()

    /** A name-resolution failure. */
    fun isNameFailure(error: Throwable): Boolean = error is UnknownHostException

    /** Session for the witness carry, trusting the witness host name. */
    fun makeSession(
        requestTimeout: Duration = 10.seconds,
        resourceTimeout: Duration = 15.seconds,
    ): Session = Session(requestTimeout, resourceTimeout, false, ExpectedHostTrust(host))

    /** Session for the fallback carry (no certificate to pin). */
    fun makeFallbackSession(
        requestTimeout: Duration = 10.seconds,
        resourceTimeout: Duration = 15.seconds,
    ): Session = Session(requestTimeout, resourceTimeout, false, null)

    /** Value snapshot of the session config the check needs. */
    class Session(
        val requestTimeout: Duration,
        val resourceTimeout: Duration,
        val waitsForConnectivity: Boolean,
        val delegate: ExpectedHostTrust?,
    )
}
