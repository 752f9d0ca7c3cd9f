package com.valsalia.core.logic

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Decides whether the fleet may be measured from this network, and what
 * the screen says while that is still open.
 *
 * Nothing is measured without a recent answer from Central naming the
 * network, because there would be nothing to file the result under.
 */
object ProviderGate {
    /**
     * Proceed carries the ASN to file the result under; Refuse carries the line to show.
     */
    sealed interface Verdict {
        data class Proceed(val asn: Long) : Verdict
        data object Wait : Verdict
        data class Refuse(val reason: String) : Verdict
    }

    /**
     * @param asn the network Central last named, if any
     * @param resolving the lookup is running and has not returned yet
     * @param answeredAt when Central last answered this network
     * @param failedAt when the last attempt failed
     */
    fun decide(
        asn: Long?,
        resolving: Boolean,
        answeredAt: Instant?,
        failedAt: Instant? = null,
        now: Instant = Instant.now(),
    ): Verdict = when {
        // Still asking: wait for the answer instead of refusing.
        resolving -> Verdict.Wait

        // Refused when no network is named, nothing was answered, or the answer is older than
        // staleAfter. Because resolving is tested first, a running lookup waits even when a
        // current answer exists.
        asn == null || answeredAt == null || isStale(answeredAt, now) ->
            Verdict.Refuse(refusal)

        // A failure after the last answer outweighs that answer.
        failedAt != null && failedAt > answeredAt -> Verdict.Refuse(refusal)

        else -> Verdict.Proceed(asn)
    }

    /**
     * The line shown while the fleet is being measured, while the lookup
     * runs, or after it failed with no network known.
     */
    fun stillFinding(
        asn: Long?,
        resolving: Boolean,
        lookupFailed: Boolean,
        sweeping: Boolean,
    ): String? =
        if (sweeping) measuring
        else note(resolving, sweeping = false) ?: pressRefusal(asn, resolving, lookupFailed)

    /** Whether the last answer from Central is missing or older than [staleAfter]. */
    fun isStale(answeredAt: Instant?, now: Instant = Instant.now()): Boolean =
        answeredAt == null || java.time.Duration.between(answeredAt, now).let {
            // Rebuilt from seconds plus nanoseconds so no precision is lost: an answer exactly 300
            // s old is still current, one 300 s and 1 ns old is stale. An answeredAt after now
            // gives a negative span, which is never stale.
            it.seconds.toDuration(DurationUnit.SECONDS) + it.nano.toDuration(DurationUnit.NANOSECONDS)
        } > staleAfter

    /** The waiting line, shown while the lookup runs and no sweep is under way. */
    fun note(resolving: Boolean, sweeping: Boolean): String? =
        if (resolving && !sweeping) waiting else null

    /**
     * When there is no ASN, nothing is being looked up and the lookup
     * failed.
     */
    fun pressRefusal(asn: Long?, resolving: Boolean, lookupFailed: Boolean): String? =
        if (asn != null || resolving || !lookupFailed) null else unreachable

    /** How long an answer from Central counts as current. */
    val staleAfter: Duration = 300.seconds

    /**
     * Shown only while the lookup runs and no sweep is under way; during a sweep, measuring is
     * shown instead.
     */
    const val waiting = "Finding out which network this is — the fleet is measured once Central answers"
    const val measuring = "Measuring which nodes carry traffic from here…"

    const val unreachable = "Couldn't reach our server from this network, so there is nothing " +
        "to connect to yet. Refresh to try again."

    const val refusal = "No answer to /api/whoami from any address, so which network this is " +
        "stays unknown and the fleet was not measured — nothing to file the result under"

    const val recheckRefusal = "This node was not measured: no answer to /api/whoami from any address, " +
        "so which network this is stays unknown and there is nothing to file the result under"
}
