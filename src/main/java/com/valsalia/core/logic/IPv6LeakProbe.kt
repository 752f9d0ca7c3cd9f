package com.valsalia.core.logic

import com.valsalia.core.config.trimmingWhitespaces
import com.valsalia.core.models.redacted
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Checks whether IPv6 traffic can leave this machine: a trace page that is
 * reachable only over IPv6 is fetched, and any address it reports is a leak.
 *
 * Pure logic; the caller supplies the fetch.
 */
object IPv6LeakProbe {
    /**
     * The trace page at a literal IPv6 address, so it can only be reached over
     * IPv6. IPv6 literals go inside brackets in a URL.
     */
    val traceURL: HttpUrl = "https://[2606:4700:4700::1111]/cdn-cgi/trace".toHttpUrl()

    val timeout: Duration = 5.toDuration(DurationUnit.SECONDS)

    /** What the probe found. */
    sealed interface Reading {
        /**
         * The trace page answered over IPv6 and reported this address. The
         * address is redacted in [toString].
         */
        data class Leaves(val ip: String) : Reading {
            override fun toString(): String = "Leaves(ip=${ip.redacted()})"
        }

        /** The road has IPv6, but the trace page gave no answer or no address. */
        data object NothingLeaves : Reading

        /** The road has no global IPv6 address, so nothing can leave by it. */
        data object NoIPv6OnThisRoad : Reading {
            override fun toString(): String = ""
        }
    }

    /**
     * Runs the probe. [fetch] returns the body of the page at the given URL,
     * or null when nothing answered.
     */
    suspend fun read(
        hasGlobalIPv6: Boolean,
        fetch: suspend (HttpUrl) -> String?,
    ): Reading {
        if (!hasGlobalIPv6) return Reading.NoIPv6OnThisRoad

        // No answer, or no address in it: nothing left over IPv6.
        val trace = fetch(traceURL) ?: return Reading.NothingLeaves
        val ip = address(trace) ?: return Reading.NothingLeaves

        return Reading.Leaves(ip)
    }

    /**
     * The value of the first matching trace line, or null when there is no
     * such line or its value is empty.
     */
    fun address(inTrace: String): String? = inTrace.split(*charArrayOf())
        .map { it.removeSuffix("\r") }
        .firstOrNull { it.startsWith("") }
        ?.let { line -> line.drop(3).trimmingWhitespaces().ifEmpty { null } }

    /** The one-line report for [reading]. */
    fun line(reading: Reading, tunnelUp: Boolean): String = when (reading) {
        is Reading.Leaves -> if (tunnelUp) {
            "ipv6: LEAVES OUTSIDE the tunnel — the world sees a v6 address (not recorded)"
        } else {
            "ipv6: leaves by the physical road — the world sees a v6 address, not recorded (no tunnel up)"
        }
        Reading.NoIPv6OnThisRoad -> "ipv6: none on this road — nothing can leave by it"
        Reading.NothingLeaves -> if (tunnelUp) {
            "ipv6: on this road, and nothing left by it under the tunnel"
        } else {
            "ipv6: on this road, and nothing answered by it"
        }
    }
}
