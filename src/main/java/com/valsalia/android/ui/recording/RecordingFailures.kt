package com.valsalia.android.ui.recording

import com.valsalia.android.tunnel.TunnelFailure
import com.valsalia.android.tunnel.TunnelFetchResult
import com.valsalia.core.engines.RoadProbe
import com.valsalia.core.logic.RoadLeg
import java.io.EOFException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.text.Regex

/**
 * What a network call's thrown exception says: read off the exception classes
 * in its cause chain and, where those say nothing, off the POSIX errno that a
 * message in the chain carries.
 */
object RecordingFailures {
    /** The POSIX errno an error's message carries, as its protocol name. */
    fun errno(e: Throwable): String? {
        // Walks at most 8 links of the cause chain, so a chain that loops back on itself still
        // ends. Only the first E-word of each message is tried: if that word is not in POSIX, the
        // message is skipped even when a later word is.
        var at: Throwable? = e
        repeat(8) {
            val message = at?.message
            if (message != null) {
                val name = ERRNO.find(message)?.groupValues?.get(1)?.takeIf { it in POSIX }
                if (name != null) return name
            }
            at = at?.cause
        }
        return null
    }

    /**
     * Uses the same 8-link bound as errno. Once the chain runs out, at stays null and
     * isInstance(null) is false.
     */
    private fun inChain(
        e: Throwable,
        kind: Class<out Throwable>,
    ): Boolean {
        var at: Throwable? = e
        repeat(8) {
            if (kind.isInstance(at)) return true
            at = at?.cause
        }
        return false
    }

    /** The exception's own word: its errno when it carries one, else its class name. */
    fun word(e: Throwable): String = errno(e)?.let { "posix($it)" } ?: e.javaClass.simpleName

    /** The URL error code for the call that just failed, read off what it threw. */
    fun urlError(e: Throwable): RoadProbe.URLError {
        val code =
            when {
                // Order decides. A timeout wrapped in an SSL exception still reads as timedOut.
                // The certificate causes come before SSLException, and SSLPeerUnverifiedException
                // is itself an SSLException, so a specific certificate code wins over
                // secureConnectionFailed.
                timedOut(e) -> RoadProbe.URLError.Code.timedOut
                inChain(e, UnknownHostException::class.java) -> RoadProbe.URLError.Code.cannotFindHost
                inChain(e, CertificateExpiredException::class.java) ->
                    RoadProbe.URLError.Code.serverCertificateHasBadDate
                inChain(e, CertificateNotYetValidException::class.java) ->
                    RoadProbe.URLError.Code.serverCertificateNotYetValid
                inChain(e, CertPathValidatorException::class.java) ->
                    RoadProbe.URLError.Code.serverCertificateHasUnknownRoot
                inChain(e, SSLPeerUnverifiedException::class.java) ->
                    RoadProbe.URLError.Code.serverCertificateUntrusted
                // Only reached when no timeout, host or certificate cause was found in the first 8
                // links.
                inChain(e, SSLException::class.java) -> RoadProbe.URLError.Code.secureConnectionFailed
                else ->
                    when (errno(e)) {
                        // No telling exception class in the chain: the errno decides.
                        "EHOSTUNREACH", "EHOSTDOWN", "ECONNREFUSED" -> RoadProbe.URLError.Code.cannotConnectToHost
                        "ENETDOWN", "ENETUNREACH", "EADDRNOTAVAIL" -> RoadProbe.URLError.Code.notConnectedToInternet
                        "ETIMEDOUT" -> RoadProbe.URLError.Code.timedOut
                        "EPERM", "EACCES" -> RoadProbe.URLError.Code.dataNotAllowed
                        "ENOTCONN", "EPIPE", "ECONNABORTED", "ECONNRESET", "ENETRESET" ->
                            RoadProbe.URLError.Code.networkConnectionLost
                        else ->
                            when (e) {
                                is ConnectException,
                                is NoRouteToHostException,
                                is PortUnreachableException,
                                -> RoadProbe.URLError.Code.cannotConnectToHost
                                is ProtocolException -> RoadProbe.URLError.Code.badServerResponse
                                is EOFException -> RoadProbe.URLError.Code.networkConnectionLost
                                else -> RoadProbe.URLError.Code(-1)
                            }
                    }
            }
        // Code(-1) stands for any failure that neither a class in the chain nor a known errno
        // explains.
        return RoadProbe.URLError(code)
    }

    /** The typed cause a thrown fetch failure carries to the road probe. */
    fun fetchFailure(e: Throwable): RoadProbe.FetchFailure {
        // Computed once and shared by every branch: "posix(ECONNRESET)" when a message carries it,
        // else the top exception's simple class name.
        val word = word(e)
        return when {
            // Same precedence as urlError: a timeout anywhere in the chain outranks DNS and TLS
            // causes.
            timedOut(e) -> RoadProbe.FetchFailure.Timeout
            inChain(e, UnknownHostException::class.java) -> RoadProbe.FetchFailure.Dns(word)
            inChain(e, SSLException::class.java) -> RoadProbe.FetchFailure.Tls(word)
            else ->
                when (errno(e)) {
                    "ETIMEDOUT", "EHOSTUNREACH", "ENETUNREACH", "EHOSTDOWN" ->
                        RoadProbe.FetchFailure.Unreachable(word)
                    "ENETDOWN", "ENETRESET", "EADDRNOTAVAIL", "EPERM", "EACCES" ->
                        RoadProbe.FetchFailure.Local(word)
                    // With no errno, only the top exception is checked for NoRouteToHost, not its
                    // causes. Everything else, ECONNREFUSED and ECONNRESET included, falls to
                    // Refused.
                    null ->
                        if (e is NoRouteToHostException) {
                            RoadProbe.FetchFailure.Unreachable(word)
                        } else {
                            RoadProbe.FetchFailure.Refused(word)
                        }
                    else -> RoadProbe.FetchFailure.Refused(word)
                }
        }
    }

    /** A socket timeout anywhere in the chain, or an interrupted read that says "timeout". */
    private fun timedOut(e: Throwable): Boolean =
        e is SocketTimeoutException ||
            (e is InterruptedIOException && e.message == "timeout") ||
            inChain(e, SocketTimeoutException::class.java)

    /** A tunnel fetch's outcome, as its leg: answered with its status code, or
     * classified by the URL error code its failure or failed phase maps to. */
    fun ofTunnel(r: TunnelFetchResult): RoadLeg {
        // Clamped so the Int never wraps: a negative total gives 0, and 3,000,000,000 ms gives
        // 2,147,483,647.
        val ms = r.totalMs.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        // An answered fetch wins over any failure or phase it also carries.
        if (r.answered) return RoadLeg.Answered(r.statusCode, ms, 0, null, false, true)
        val code =
            when (r.failure) {
                // These name the tunnel's own state, not a property of the asked site.
                TunnelFailure.SessionEnded,
                TunnelFailure.NetworkChanged,
                TunnelFailure.NoSession,
                -> return RoadLeg.NotMeasured("the tunnel's session ended under it")
                // Only failures not listed here fall back to the phase that failed; an unknown
                // phase gives Code(-1).
                TunnelFailure.Cancelled -> RoadProbe.URLError.Code.cancelled
                TunnelFailure.Timeout -> RoadProbe.URLError.Code.timedOut
                TunnelFailure.NameFailure -> RoadProbe.URLError.Code.cannotFindHost
                TunnelFailure.Certificate -> RoadProbe.URLError.Code.serverCertificateUntrusted
                else ->
                    when (r.phase) {
                        "dns" -> RoadProbe.URLError.Code.dnsLookupFailed
                        "tcp" -> RoadProbe.URLError.Code.cannotConnectToHost
                        "tls" -> RoadProbe.URLError.Code.secureConnectionFailed
                        "body" -> RoadProbe.URLError.Code.networkConnectionLost
                        "http" -> RoadProbe.URLError.Code.badServerResponse
                        else -> RoadProbe.URLError.Code(-1)
                    }
            }
        // Session-state failures never reach here; they return NotMeasured above.
        return RoadProbe.classify(RoadProbe.URLError(code), ms)
    }

    /** The POSIX errno names read from messages; any other E-word is ignored. */
    private val POSIX =
        setOf(
            "ETIMEDOUT",
            "EHOSTUNREACH",
            "ENETUNREACH",
            "EHOSTDOWN",
            "ENETDOWN",
            "EACCES",
            "EPERM",
            "ENETRESET",
            "EADDRNOTAVAIL",
            "ECONNREFUSED",
            "ECONNRESET",
            "ECONNABORTED",
            "EPIPE",
            "EPROTO",
            "ENOTCONN",
            "EIO",
            "EINVAL",
            "EAGAIN",
        )

    /**
     * One whole word: E followed by 2 to 15 capitals or digits, for example ETIMEDOUT. The set
     * POSIX then filters it.
     */
    private val ERRNO = Regex("""\b(E[A-Z0-9]{2,15})\b""")
}
