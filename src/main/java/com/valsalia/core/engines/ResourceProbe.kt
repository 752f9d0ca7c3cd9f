package com.valsalia.core.engines

import com.valsalia.core.logic.ResourceVerdict
import com.valsalia.core.models.ResourcePhase
import com.valsalia.core.models.ResourceResult
import com.valsalia.core.models.ResourceTarget
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import javax.net.ssl.SSLException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.Request

/** Measures one site: a GET through [fetch], judged against the target's expected statuses. */
class ResourceProbe(private val fetch: ResourceFetch, private val timeout: Duration = 10.seconds) {

    suspend fun measure(target: ResourceTarget, serverID: Long, now: () -> Instant): ResourceResult {
        val request = try {
            Request.Builder().url(target.url).get().build()
        } catch (e: IllegalArgumentException) {
            return failed(target, serverID, ResourcePhase.dns, "not a URL", now)
        }
        val exchange = try {
            fetch.open(request, timeout)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            return failed(target, serverID, phaseOf(e), e.javaClass.simpleName, now)
        }
        try {
            val timings = exchange.timings
            val verdict = ResourceVerdict.evaluate(exchange.statusCode, target)
            return ResourceResult(
                serverID, target.targetID, verdict.ok, verdict.phase,
                timings.dnsMs, timings.connectMs, timings.tlsMs, timings.ttfbMs,
                exchange.statusCode.toLong(), timings.remote, "", now(),
            )
        } finally {
            exchange.cancel()
        }
    }

    private fun failed(target: ResourceTarget, serverID: Long, phase: String, detail: String, now: () -> Instant) =
        ResourceResult(serverID, target.targetID, false, phase, 0L, 0L, 0L, 0L, 0L, "", detail, now())

    companion object {
        /** The phase an exchange failed in, read from how it failed. */
        fun phaseOf(e: IOException): String = when (e) {
            is UnknownHostException -> ResourcePhase.dns
            is ConnectException, is NoRouteToHostException -> ResourcePhase.tcp
            is SSLException -> ResourcePhase.tls
            // OkHttp names a connect timeout as such; any other timeout waited for the answer.
            is SocketTimeoutException -> if (e.message?.contains("connect") == true) ResourcePhase.tcp else ResourcePhase.http
            else -> ResourcePhase.http
        }
    }
}
