package com.valsalia.android.ui.servers

import com.valsalia.android.ui.CardLine
import com.valsalia.android.ui.cardTitle
import com.valsalia.core.logic.TransportOffer
import com.valsalia.core.models.Server

/**
 * How the server row reads to assistive technology: the row's parts joined into one
 * spoken string.
 */
fun serverRowSpeech(
    server: Server,
    line: CardLine,
    ways: List<TransportOffer.Mark>,
    ping: PingReading,
    live: Boolean,
    dialable: Boolean,
): String = buildList {
    // Parts are spoken in the order added and joined with ", ". The TCP suffix goes on after the
    // join and brings its own separator.
    add(cardTitle(server))
    // The word for the padlock.
    val word = privateWord(server)
    if (word != null) add(word)
    line.name?.let { add(it) }
    // The relay the server is reached through, when there is one.
    relayPart(server)?.let { add(it) }
    line.state?.let { add(it) }
    if (!dialable) add("Not available in this version")
    // Transport marks are spoken only while the line carries no state.
    if (line.state == null) ways.forEach { m ->
        add(
            when (m.carries) {
                true  -> "${m.name} works here"
                false -> "${m.name} does not carry here"
                // Unknown carriage speaks the mark's name alone, making no claim either way.
                null  -> m.name
            }
        )
    }
    // Ping is always spoken, even when a state hides the transport marks.
    add(spokenPing(ping, server.pingable))
    if (live) add("connected")
}.joinToString(", ") + accessibilitySuffix(server)

/**
 * "via" followed by the entry's flag and label, when the server is reached over a relay
 * whose entry has a label; null otherwise.
 */
fun relayPart(server: Server): String? {
    val exit = server.entry ?: return null
    // Both the relay flag and a non-empty entry label are needed.
    if (!server.viaRelay || exit.label.isEmpty()) return null
    // A null flag is dropped, giving "via " plus the label alone.
    return "via " + listOfNotNull(exit.flag, exit.label).joinToString(" ")
}

/** How far the server is, in words. */
fun spokenPing(reading: PingReading, pingable: Boolean): String = when (reading) {
    is PingReading.Figure -> "${reading.ms} ms away"
    PingReading.AnsweredNoFigure -> "answered; how far is not known"
    PingReading.Silent -> "no answer"
    // Not probed: either still to be measured or ping is switched off.
    PingReading.NotProbed -> if (pingable) "not measured yet" else "ping off"
}

/** The spoken word for the padlock; null for a server that is not private. */
fun privateWord(server: Server): String? =
    if (server.isPrivate) "Private" else null

/** Tail noting that the server can also be reached over TCP; empty otherwise. */
fun accessibilitySuffix(server: Server): String =
    if (server.hasProxyRung) ", also reachable over TCP" else ""

private const val CONNECTED_WORD = "connected"
