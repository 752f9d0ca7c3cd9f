@file:JvmName("HeroWordsKt")

package com.valsalia.android.ui

import com.valsalia.core.logic.SessionCarryVerdict
import java.time.Instant
import java.util.Locale

fun heroWords(
    status: String,
    statusMessage: String,
    activeTransport: String?,
    targetName: String?,
    activeName: String?,
    sessionStartedAt: Long?,
    now: Long,
    warningReason: String?,
    busyNote: String?,
    busySince: Long?,
    // Whether the system's always-on VPN is on.
    alwaysOn: Boolean = false,
): HeroWords {
    // The ROOT locale keeps this stable; a Turkish locale would lowercase "I" differently.
    val lowered = status.lowercase(Locale.ROOT)
    // "disconnected" also contains "connected", so the "dis" check keeps it out.
    val connected = "connected" in lowered && "dis" !in lowered
    // True where tapping the hero means cancel.
    val cancelInWindow =
        ConnectHero.gesture(
            lowered,
            targetName != null,
        ) == HeroGesture.Cancel
    return HeroWords(
        headline = ConnectHero.headline(lowered),
        // The session clock is only shown while connected.
        clock = sessionStartedAt?.takeIf { connected }?.let { uptime(it, now) },
        place = ConnectHero.placeLine(lowered, targetName, activeName),
        detail =
            when {
                // Always-on is checked before the busy note; a null busy note is left out of the
                // joined text.
                cancelInWindow && alwaysOn -> listOfNotNull(
                    busyNote,
                    "Always-on VPN is on. It is turned off in Android's VPN settings.",
                ).joinToString(" \u00b7 ")
                cancelInWindow && busyNote != null -> ConnectHero.busyDetail(busyNote)
                // The cancel hint appears only once the verdict says so for how long this has been busy.
                cancelInWindow ->
                    if (SessionCarryVerdict.showsCancelHint(
                            busySince?.let(Instant::ofEpochMilli),
                            Instant.ofEpochMilli(now),
                        )
                    ) {
                        "Tap to cancel"
                    } else {
                        ""
                    }
                else -> ConnectHero.detailLine(lowered, statusMessage, activeTransport)
            },
        warning = warningReason,
    )
}
