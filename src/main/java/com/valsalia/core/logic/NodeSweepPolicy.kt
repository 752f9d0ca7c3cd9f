package com.valsalia.core.logic

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toKotlinDuration

/**
 * When the picker measures the pool again, and why.
 *
 * Apart from the explicit cases, the decision rests on two things: the
 * provider on the other end (ASN) and the age of the last sweep.
 */
object NodeSweepPolicy {

    /** A sweep at least this old is measured again. */
    val staleAfter: Duration = 3600.seconds

    /** True when the app went to the background after the sweep started. */
    fun sleptThrough(startedAt: Instant, lastBackgroundedAt: Instant?): Boolean =
        lastBackgroundedAt != null && lastBackgroundedAt > startedAt

    /**
     * The single decision. Everything is an argument so the call site can be
     * driven and checked.
     *
     * @param force            the user asked. Always wins, except when off screen.
     * @param firstOfThisLaunch this session has not swept yet.
     * @param running          a sweep is already in flight.
     * @param last             what the previous sweep found. Null means nothing
     *   has been measured.
     * @param lastWasCutShort  the previous sweep never finished.
     * @param cutShortAlreadyRetried the cut-short sweep has already had its retry.
     * @param lastMeasuredNothing the previous sweep measured nothing.
     * @param measuredNothingAlreadyRetried the empty sweep has already had its retry.
     * @param offScreenWithNoTime the app is off the screen with no time to
     *   measure in. A hold, asked again when the app comes back.
     * @param provider         the provider on the other end, or null when not known.
     * @param now              the current time.
     */
    fun decide(
        force: Boolean,
        firstOfThisLaunch: Boolean,
        running: Boolean,
        last: Last?,
        lastWasCutShort: Boolean = false,
        cutShortAlreadyRetried: Boolean = false,
        lastMeasuredNothing: Boolean = false,
        measuredNothingAlreadyRetried: Boolean = false,
        offScreenWithNoTime: Boolean = false,
        provider: Long?,
        now: Instant = Instant.now(),
    ): Decision {
        // This comes before force, so even a Refresh is held while off screen.
        if (offScreenWithNoTime) return Decision.Hold(offScreenReason)
        if (force) return Decision.Sweep("Refresh")
        // force has already returned, so Refresh sweeps even with one in flight.
        if (running) return Decision.Hold("a sweep is already running")
        // This comes before firstOfThisLaunch, so a launch with no history gives this reason.
        if (last == null) return Decision.Sweep(nothingMeasuredReason)
        if (firstOfThisLaunch) return Decision.Sweep("the app started")

        // A pending retry with an unknown provider sweeps to learn the provider.
        if (((lastWasCutShort && !cutShortAlreadyRetried) ||
                (lastMeasuredNothing && !measuredNothingAlreadyRetried)) &&
            provider == null
        ) {
            // Without a provider the retry cannot be matched to the last sweep, so sweeping reads
            // it.
            return Decision.Sweep(providerUnknownReason)
        }

        // Retries only happen when the same provider (or an unrecorded one) is looking.
        val sameProvider = last.asn == null || last.asn == provider
        // When both retries are pending, the cut-short one is reported.
        if (lastWasCutShort && !cutShortAlreadyRetried && sameProvider) {
            return Decision.Sweep(cutShortReason)
        }
        if (lastMeasuredNothing && !measuredNothingAlreadyRetried && sameProvider) {
            return Decision.Sweep(measuredNothingReason)
        }

        // No provider is checked before staleness.
        if (provider == null) return Decision.Sweep(providerUnknownReason)

        val asn = last.asn
        // Reached when a retry is pending but the provider differs. A null recorded ASN never
        // counts as a change.
        if (asn != null && asn != provider) return Decision.Sweep("the provider changed from AS$asn to AS$provider")

        // A startedAt later than now gives a negative age, which holds.
        val age = java.time.Duration.between(last.startedAt, now).toKotlinDuration()
        // The limit is inclusive: exactly 60 minutes old sweeps.
        if (age >= staleAfter) return Decision.Sweep("the last sweep is ${minutes(age)} min old")

        return Decision.Hold("measured ${minutes(age)} min ago on this network")
    }

    /** What the last recorded sweep measured. */
    data class Last(val startedAt: Instant, val asn: Long?)

    /** Whether to sweep, together with the reason for it. */
    sealed interface Decision {
        /**
         * Derived from the type, so Sweep and Hold cannot disagree with it.
         */
        val shouldSweep: Boolean get() = this is Sweep
        val reason: String

        data class Sweep(override val reason: String) : Decision
        data class Hold(override val reason: String) : Decision
    }

    const val nothingMeasuredReason = "nothing has been measured yet"

    /** Said to the user, verbatim. */
    const val cutShortReason = "the last sweep never finished"
    const val measuredNothingReason = "the last sweep measured nothing"

    /** No provider read yet. */
    const val providerUnknownReason = "which network this is is not known yet"
    const val offScreenReason =
        "the app is off the screen and iOS gives no time to measure in — asked again when it comes back"

    /**
     * Truncates: 119 s gives 1, 59 s gives 0.
     */
    private fun minutes(age: Duration) = (age.toDouble(DurationUnit.SECONDS) / 60.0).toInt()
}
