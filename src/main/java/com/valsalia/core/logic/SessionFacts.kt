package com.valsalia.core.logic

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.TunnelStatus
import com.valsalia.core.models.flagFor
import com.valsalia.core.models.regionName
import java.time.Instant
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object SessionFacts {

    /** How often a pulse is expected; [pulseTolerance] is expressed as a multiple of it. */
    val pulsePeriod: Duration = 2.toDuration(DurationUnit.SECONDS)

    /** How many consecutive missed pulse periods are still treated as "nothing is wrong". */
    const val missedBeats: Int = 7

    /**
     * 2 s times 7 gives 14 s of pulse silence still counted as up.
     */
    val pulseTolerance: Duration = pulsePeriod * missedBeats

    /** A session is up only while it is connected and its last pulse is no older than
     *  [pulseTolerance]. */
    fun isUp(status: TunnelStatus, pulseAt: Instant?, now: Instant = Instant.now()): Boolean {
        // Any status other than Connected, or no pulse yet, is down however recent the rest looks.
        if (status != TunnelStatus.Connected || pulseAt == null) return false
        val age = java.time.Duration.between(pulseAt, now)
        // A pulse exactly 14 s old still counts as up. A pulse stamped after now gives a negative
        // age, which also counts as up.
        return age <= pulseTolerance.toComponents { seconds, nanoseconds ->
            java.time.Duration.ofSeconds(seconds, nanoseconds.toLong())
        }
    }

    /** A Home session is one that names its home node; an empty name means it is not. */
    fun isHome(homeSessionNodeName: String): Boolean = homeSessionNodeName.isNotEmpty()

    data class Reading(
        val up: Boolean,
        val nodeName: String,
        /** The vantage's country name. May be empty, so [place] falls back on the code. */
        val country: String = "",
        val countryCode: String = "",
        val startedAt: Instant? = null,
        val rxBytes: Long? = null,
        val txBytes: Long? = null,
        val isHome: Boolean = false,
        val russianRouting: RussianRouting = RussianRouting.Everything,
        /** Is AI Mode on. */
        val aiMode: Boolean = false,
        /** The tunnel is not dead — it has no network to go to. */
        val waitingForNetwork: Boolean = false,
        /** How far a reconnect had climbed the ladder when the beat was written; null when
         *  there is none. */
        val ladder: FleetSessionReport.Phase? = null,
    ) {
        /** Flag and country name (or the region named by the code), falling back to the
         *  node name when neither is known. */
        val place: String get() {
            // Returns the node name outright when there is no country name and the code names no
            // region.
            val name = country.ifEmpty { regionName(countryCode) ?: return nodeName }
            // A code with no flag yields the bare name without a leading space.
            val flag = flagFor(countryCode) ?: return name
            return "$flag $name"
        }
    }
}
