/*
 * Holds the fixed English text of the home-node screens and builds the composed lines from node,
 * carriage and reading data. The builders take the current instant as a parameter and do not read
 * a clock, so the reading's line and verdict are judged at the caller's moment. A null input means
 * nothing is known: a null carriage, internet flag or reading either drops its part or falls back
 * to a placeholder word. Constants and functions share no state, so any of them can be called in
 * any order.
 */
package com.valsalia.android.ui.home

import com.valsalia.core.logic.HomeNodeReading
import com.valsalia.core.logic.HomeNodeStatus
import com.valsalia.core.models.HomeCarriage
import com.valsalia.core.models.HomeNode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Every word the home-node screens show.
 */
object HomeWords {
    const val FLEET_HEADER = "Fleet"
    const val HOME_NODES_HEADER = "Home nodes"

    const val ENTER_PASSWORD = "Enter password"
    const val WRONG_PASSWORD = "Wrong password"
    /**
     * DEAD and LIVE are the two words verdict can return besides DASH.
     */
    const val DEAD = "dead"
    const val LIVE = "live"

    /** Carriage words: how the session reaches the node. */
    const val DIRECT = "direct"
    /**
     * caption picks RELAY or DIRECT from the carriage's isRelayed flag.
     */
    const val RELAY = "relay"

    /**
     * Shown only when carriedInternet is false; a null flag means unknown and adds nothing.
     */
    const val NO_INTERNET = "no internet"
    const val AWG = "awg"
    const val NOT_ASKED_YET = "not asked yet"
    const val NEEDS_A_PASSWORD = "needs a password"
    const val FORGET = "Forget"
    const val FORGET_TITLE = "Forget this node?"
    const val RENAME = "Rename"
    const val DEFAULT_NAME = "Home node"
    const val SAVE = "Save"
    const val PASSWORD = "Password"
    const val OPEN = "Open"
    const val OPENING = "Opening…"
    const val CANCEL = "Cancel"
    const val CONNECT = "Connect"
    const val DEVICE_KEY = "This device's key"
    const val DEVICE_KEY_FOOTER = "The node's owner approves the device by this key."
    const val NOTHING_ADDED = "Nothing added on this device yet."
    const val RELAY_ONLY = "Always through the relay"
    const val RELAY_ONLY_FOOTER = "Connections to a home node go through the relay even when a direct path could be punched.\n\nThis is how the relay path itself is exercised: on an ordinary network it never runs, and the first to see it broken would be whoever's direct path did not open.\n\nSlower than the direct path, and takes effect on the next connection. Only for nodes found by their note: a node with a fixed address has no fork — it is always dialled directly. The node learns of this honestly, by a separate request — this device's NAT kind is not forged.\n\n\"Fallback port\" is a temporary test lever: if the relay is silent on the port from the note, the same attempt is repeated on port 3478 of the same address, and the log says which one answered. That substitutes a port the note never named; the lever goes away once the node starts naming fallback ports itself."
    const val RELAY_PORT_3478 = "Test: fallback relay port (3478)"
    const val ADDED_HERE = "Added on this device"
    const val FROM_YOUR_ACCOUNT = "From your account"
    const val FROM_YOUR_ACCOUNT_FOOTER = "Shared with you by their owners. To connect, pick one in the main list."
    /**
     * Used by verdict when there is no reading, or when the reading's verdict is neither Live nor
     * Dead.
     */
    const val DASH = "—"
    const val BACK = "Back"
    const val KEY_REPLACED = "This device's key for home nodes was replaced: Android's keystore stopped opening the old one. Its owners will see this phone as a new device and approve it again; nodes added on this device must be added again, and locked nodes need their password again."
    const val KEY_REPLACED_OK = "OK"
    const val NAME = "Name"
    const val PASSWORD_FOOTER = "The password is asked once. From then on this device keeps the node open — taken off the phone unlocked, it gives it up without a password."
    const val ADD_TITLE = "Add a home node"
    const val SCAN = "Scan a code"
    const val PASTE = "Paste a string"
    const val ADD = "Add"
    const val DIAGNOSTICS = "Diagnostics"
    const val INTRO = "A home node is a computer in somebody's home. It does not answer calls from outside, so you and it find each other through a relay and punch a path towards each other."
    const val TITLE = "Home nodes"

    const val ADD_STRING_HINT = "zr://…"

    /**
     * The name goes into the sentence as given, so a blank name leaves a gap in the sentence.
     */
    fun forgetMessage(name: String): String =
        "Its access block is deleted from this phone. Adding $name back means entering the block again."

    /**
     * What a carriage row says under itself: the carriage word, a missing
     * internet, and the reading's line, joined by ` · `; null when there is
     * nothing to say.
     */
    fun caption(
        carriage: HomeCarriage?,
        carriedInternet: Boolean?,
        reading: HomeNodeReading?,
        now: Instant,
    ): String? {
        // Parts keep a fixed order: carriage, then missing internet, then the reading's line. For
        // example, a relayed carriage with carriedInternet false and no reading gives "relay · no
        // internet".
        val parts = buildList {
            carriage?.let { add(if (it.isRelayed) RELAY else DIRECT) }
            if (carriedInternet == false) add(NO_INTERNET)
            reading?.let { add(it.line(now)) }
        }
        // An empty list gives null, not an empty string, so a caller can leave the caption row
        // out.
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }

    /**
     * A node as TalkBack reads it, in one breath.
     */
    fun spoken(node: HomeNode, carriedInternet: Boolean?, isActive: Boolean, isSelected: Boolean): String =
        buildList {
            // Every description starts with "Home node" and the name, joined by ", ". A locked
            // node named Den that is selected but not active reads "Home node, Den, locked, needs
            // a password, next session".
            add("Home node")
            add(node.name)
            if (carriedInternet == false) add("carries only itself, no way out")
            if (node.locked) add("locked, needs a password")
            // Active wins over selected: a node that is both reads only "carrying this session".
            if (isActive) add("carrying this session")
            else if (isSelected) add("next session")
        }.joinToString(", ")

    /**
     * The reading's verdict as a word, or a dash when there is none.
     */
    fun verdict(reading: HomeNodeReading?, now: Instant): String = when (reading?.verdict(now)) {
        // The when subject calls verdict(now) once, and a null reading falls through to the else
        // branch.
        HomeNodeStatus.Verdict.Live -> LIVE
        HomeNodeStatus.Verdict.Dead -> DEAD
        else -> DASH
    }

    /**
     * With no reading this returns NOT_ASKED_YET. Otherwise it formats askedAt as a short
     * localized clock time in the given zone and locale, then adds " · " and the status line
     * judged at now. Only the time of day is shown, not the date.
     */
    fun statusLine(reading: HomeNodeReading?, now: Instant, zone: ZoneId, locale: Locale): String =
        when (reading) {
            null -> NOT_ASKED_YET
            else -> "asked ${
                DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                    .withLocale(locale)
                    .withZone(zone)
                    .format(reading.askedAt)
            } · ${reading.status.line(now)}"
        }
}
