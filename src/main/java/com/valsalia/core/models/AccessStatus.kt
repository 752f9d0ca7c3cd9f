package com.valsalia.core.models

import com.valsalia.core.client.APIErrorCode
import com.valsalia.core.client.APIErrorMessage
import com.valsalia.core.client.CentralClientError
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/// Access state and expiry; also built from the typed access_expired error.
///
/// A declared absence (`expiresAt == null`) ends nothing: the access stays
/// active and unlimited.
data class AccessStatus(
    val state: AccessState = AccessState.Active,
    /// UTC access_until, or null = unlimited.
    val expiresAt: Instant? = null,
) {
    /// The state to act on, derived from [expiresAt] when that says the time ran
    /// out.
    fun effectiveState(now: Instant = Instant.now()): AccessState =
        if (state == AccessState.Active && expiresAt != null && !expiresAt.isAfter(now)) AccessState.Expired else state

    /// True when the breach closes the session ([state] other than active).
    val closesTheSession: Boolean get() = state != AccessState.Active

    /// True when the breach deserves to be SHOWN at all: a session-closing state,
    /// or an expiry to countdown. The bare default (unlimited and active) is not
    /// worth reporting — empty title/subtitle is nothing to render.
    val isWorthShowing: Boolean get() = state != AccessState.Active || expiresAt != null

    /// True when an active access runs out within the day.
    fun isEndingSoon(now: Instant = Instant.now()): Boolean =
        effectiveState(now) == AccessState.Active && expiresAt != null &&
            Duration.between(now, expiresAt!!) <= Duration.ofHours(24)

    /// Title of the breach; empty for an active, unlimited access.
    fun title(now: Instant = Instant.now(), language: APIErrorMessage.Language = APIErrorMessage.current()): String =
        when (effectiveState(now)) {
            // This also covers an active status whose expiresAt is at or before now, since
            // effectiveState turns that into Expired.
            AccessState.Expired -> "Access has ended"
            AccessState.Paused  -> "Access is paused"
            // An active, unlimited status yields an empty title, which isWorthShowing treats as
            // nothing to render.
            AccessState.Active  -> expiresAt?.let { "Access until ${dateText(it)}" } ?: ""
        }

    /// Calm follow-up line. null = nothing to add.
    fun subtitle(now: Instant = Instant.now(), language: APIErrorMessage.Language = APIErrorMessage.current()): String? {
        // Paused and expired statuses get no subtitle, including an active one whose expiry has
        // passed.
        if (effectiveState(now) != AccessState.Active) return null
        val until = expiresAt ?: return null
        // Here expiresAt is after now, so seconds is positive. Whole units are truncated: 7,200
        // gives "2h left", and 172,000 gives "1d left".
        val seconds = Duration.between(now, until).seconds
        val left = when {
            // Under 3600 seconds there is no hour count, so "0h" is never shown.
            seconds < 3600 -> "under an hour"
            seconds < 86_400 -> "${seconds / 3600}h"
            else -> "${seconds / 86_400}d"
        }
        return "$left left"
    }

    /// Date for the active-state line, in the device's time zone.
    private fun dateText(instant: Instant): String =
        datePattern.format(instant.atZone(ZoneId.systemDefault()))

    companion object {
        /// The absence declared: active, unlimited.
        val unlimited: AccessStatus = AccessStatus()

        // Locale.US keeps month names in English whatever the device locale, while the zone still
        // follows the device.
        private val datePattern: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)

        /// Extract the status an error carries, or null when it is not an
        /// access-ended breach. access_expired is the server saying it directly.
        fun from(error: Throwable): AccessStatus? =
            if (error is CentralClientError.Server && error.code == APIErrorCode.AccessExpired) {
                // The access_expired error carries no time, so expiresAt stays null. The Expired
                // state alone closes the session.
                AccessStatus(state = AccessState.Expired, expiresAt = null)
            } else null
    }
}
