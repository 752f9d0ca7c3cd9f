package com.valsalia.android.tunnel

import android.app.Notification
import com.valsalia.android.ui.settings.binaryByteCount
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.SessionVolume
import java.time.Instant

/**
 * The session as shown in the service's notification: its text, the clock of
 * a connected session, and an expanded text with the routing split and the
 * traffic.
 */
internal object SessionNotice {
    /** The text, the time the clock counts from, and the expanded text. */
    data class Face(val text: String, val clockFrom: Long? = null, val bigText: String? = null)

    /**
     * The face for [state]. Only a connected state gets a clock and, when
     * there is more than the head line, an expanded text.
     */
    fun face(
        state: TunnelState,
        waiting: Boolean = false,
        counters: SessionCounters? = null,
        now: Instant = Instant.now(),
    ): Face {
        val head = ValsaLiaVpnService.notificationText(state, waiting)
        /**
         * A state other than Connected gets its text only, with no clock and no expanded text.
         */
        val up = state as? TunnelState.Connected ?: return Face(head)
        /**
         * A start of 0 or less counts as unknown, so no clock is shown.
         */
        val since = up.since?.takeIf { it > 0L }
        val ledger = listOfNotNull(head, bypass(up.russianRouting), traffic(up, counters, now))
        // The head line alone needs no expanded text.
        return Face(head, since, ledger.takeIf { it.size > 1 }?.joinToString("\n"))
    }

    /** The routing split as a line; null for Everything. */
    internal fun bypass(routing: RussianRouting): String? = when (routing) {
        // Null here is dropped by listOfNotNull, so an Everything route adds no line.
        RussianRouting.Everything -> null
        RussianRouting.AllButRussia -> "Via VPN · Not Russia"
        RussianRouting.OnlyRussia -> "Via VPN · Only Russia"
    }

    /**
     * The session's traffic as a line. Null without a sample, for a sample of
     * another engine, with negative counts, or without totals.
     */
    internal fun traffic(up: TunnelState.Connected, counters: SessionCounters?, now: Instant): String? {
        val sample = counters ?: return null
        // Counts from another engine are never shown against this session.
        if (sample.engine != up.engine) return null
        // Negative counts are rejected before totals are computed.
        if (sample.rxBytes < 0 || sample.txBytes < 0) return null
        val total = sample.totals(up, now) ?: return null
        return "↓ ${lockByteCount(total.rx)}  ↑ ${lockByteCount(total.tx)}"
    }

    /** Zero is spelled out; any other count is given in binary units. */
    internal fun lockByteCount(bytes: Long): String =
        if (bytes == 0L) "Zero bytes" else binaryByteCount(bytes, "GB")

    /** Puts the face onto the builder (text, clock, expanded text) and hands
     *  it back. */
    fun dress(builder: Notification.Builder, face: Face): Notification.Builder {
        builder.setContentText(face.text)
        // The clock is set only when a start is known, and it counts up from that
        // epoch-millisecond time.
        face.clockFrom?.let { builder.setWhen(it).setShowWhen(true).setUsesChronometer(true) }
        // The BigTextStyle is set only when there is more than the head line.
        face.bigText?.let { builder.setStyle(Notification.BigTextStyle().bigText(it)) }
        return builder
    }
}
