package com.valsalia.android.ui.speedtest

import com.valsalia.android.tunnel.MeasureRefusal
import com.valsalia.android.ui.measure.NotMeasured
import com.valsalia.core.logic.SpeedTestFacts
import com.valsalia.core.logic.SpeedTestReportGate
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.SpeedTestRun

/**
 * The whole vocabulary of the Speed test screen, as pure functions of the measured data: every
 * tunnel word is a function of `SpeedTestRun.inTunnel`, and every "why we kept this" line is a
 * function of the decision [SpeedTestReportGate] made.
 */
object SpeedTestWords {
    const val TITLE = "Speed test"
    const val DETAILS = "Details"
    const val DONE = "Done"

    // --- the button: GO before a run, AGAIN after one.
    const val GO = "GO"
    const val AGAIN = "again"

    /** The spoken phrase of the GO button. */
    fun goSpoken(again: Boolean): String = if (again) "Run the speed test again" else "Run the speed test"

    const val IDLE = "Idle"
    const val MEASURING = "Measuring"
    const val RUN = "Run"

    // --- the ping table: its caption and columns.
    const val PING_TABLE_HEAD = "Ping, ms"
    val PING_TABLE_COLUMNS = listOf("median", "low", "high", "jitter")

    // --- the boards' titles.
    const val PING = "Ping"
    const val DOWNLOAD = "Download"
    const val UPLOAD = "Upload"

    const val MS = "ms"          // the ping figure's unit
    const val MBITS = "Mbit/s"   // the download and upload unit
    const val DASH = "\u2014"

    /**
     * The leading space lets this be appended straight after the name.
     */
    const val NOT_MEASURED = " \u00b7 not measured" // appended after the connection label
    const val AT_LEAST = "\u2265" //                  marks a figure that is a lower bound

    /** The spoken glue of a leg retold: "Download: at least 45 megabits per second". */
    fun legSpoken(title: String, value: String, atLeast: Boolean): String =
        "$title: ${if (value == DASH) "not measured" else "${if (atLeast) "at least " else ""}$value megabits per second"}"

    /**
     * The jitter text is spoken as given, with no unit added.
     */
    fun pingSpoken(title: String, median: String, jitter: String): String =
        "$title ping: ${
            if (median == DASH) "not measured" else "$median milliseconds, $jitter"
        }"

    // --- pre-consent restraint ------------------------------------------------------------------

    /** The title of the dialog asking before mobile data is spent. */
    fun cellularTitle(ceilingMB: Long) = "Use up to $ceilingMB MB of mobile data?"

    /** The body of that dialog. */
    const val CELLULAR_MESSAGE = "The test downloads and uploads real data."

    /** The budget line: before any run it also says that real data is moved. */
    fun budgetLine(hasRun: Boolean, running: Boolean, ceilingMB: Int): String =
        when {
            // Once a run has happened or is under way, the "real data" warning is dropped as
            // already said.
            hasRun || running -> "Stops when the figure settles \u00b7 never more than $ceilingMB MB"
            else -> "Downloads and uploads real data \u00b7 stops when the figure settles \u00b7 never more than $ceilingMB MB"
        }

    // --- the Details dialog: rows read "label value"

    const val TUNNEL = "Tunnel"
    const val LINK = "Link"

    fun detailsRow(label: String, value: String) = "$label $value"

    /** The named row labels. */
    const val DEVICE = "Device"
    const val INTERNAL_IP = "Internal IP"
    const val SENT = "Sent"
    const val DEVICE_FALLBACK = "Android"

    /**
     * The tunnel note explains why the first request, which opens the connection, is excluded.
     */
    fun pingNote(inTunnel: Boolean) = if (inTunnel) PING_NOTE_TUNNEL else PING_NOTE

    // --- tunnel words ---------------------------------------------------------------------------

    fun addressLabel(inTunnel: Boolean) = if (inTunnel) "Exit IP" else "External IP"

    fun networkLabel(inTunnel: Boolean) = if (inTunnel) "Exit network" else "Network"

    /** What the hero names the path as: the node's name while it is up (viaRelay shown beside the
     *  name), "connected" when no name is known. */
    fun tunnelText(run: SpeedTestRun?, up: Boolean, node: String?, notMeasured: Boolean): String {
        // A blank node name counts as unknown, the same as null.
        val name = node?.ifBlank { null } ?: "connected"
        return if (run != null) {
            // When a run exists, the run's inTunnel decides the words, not the up flag: a run
            // measured outside the tunnel reads "Not connected" even while the tunnel is up. An
            // empty transportProtocol adds no separator.
            if (run.inTunnel) "$name${if (run.transportProtocol.isEmpty()) "" else " \u00b7 ${run.transportProtocol}"}${if (run.viaRelay) " \u00b7 via relay" else ""}"
            else "Not connected"
        } else if (up) if (notMeasured) "$name$NOT_MEASURED" else name else "Not connected"
    }

    /** The line for a refused measurement: a home node that carries only itself says so; every
     *  other refusal reads as [NotMeasured]'s text, or [NOT_MEASURED_NOW] when it has none. */
    fun notMeasuredText(reason: MeasureRefusal, homeCarriesOnlyItself: Boolean): String {
        // The home-node sentence replaces only the OutsideTunnel refusal. Every other refusal,
        // even on a home node, goes through NotMeasured.
        if (homeCarriesOnlyItself && reason == MeasureRefusal.OutsideTunnel)
            return "This home node carries only itself \u2014 nothing travels through it to measure."
        // A refusal with no text, or none known to NotMeasured, falls back to the generic line.
        return NotMeasured.of(reason)?.text ?: NOT_MEASURED_NOW
    }

    /** The fallback line for a refused measurement. */
    const val NOT_MEASURED_NOW = "Not measured through the VPN this time \u2014 try again."

    /** Turns [scope] into its not-measured form, carrying the refusal's line. */
    fun notMeasuredScope(scope: SpeedTestFacts.Scope, reason: MeasureRefusal, homeCarriesOnlyItself: Boolean) =
        scope.copy(chip = NOT_MEASURED_CHIP, caption = notMeasuredText(reason, homeCarriesOnlyItself))

    /** "Operator · place": the AS name (or "AS" and its number) beside the city or the country. */
    fun networkText(place: PublicPlace?): String? {
        if (place == null) return null
        // asName wins over the number. With only asn 64500 the operator reads "AS64500".
        val operator = place.asName ?: place.asn?.let { "AS$it" }
        // The city is preferred, and the country is used only when the city is null.
        val where = listOfNotNull(place.city, place.country).firstOrNull()
        // With one side missing, the other stands alone. With both missing, the result is null.
        return if (operator != null && where != null) "$operator \u00b7 $where" else operator ?: where
    }

    /** The chip's text for a refused measurement. */
    const val NOT_MEASURED_CHIP = "not measured"

    const val NOT_REPORTED = "NOT reported \u2014 Central refused it or could not be reached"

    const val KEPT_HOME = "Measured through your own node \u2014 kept on this device only."
    const val KEPT_SHARING_OFF_HERE = "Results stay on this device \u00b7 turn on Sharing in Settings to send them"
    const val KEPT_CONFIG_NOT_RECEIVED = "Results stay on this device \u00b7 the test settings did not come from ValsaLia"
    const val KEPT_SHARING_OFF_IN_ACCOUNT = "Results stay on this device \u00b7 turn statistics on in your account to send them"
    const val KEPT_CONTEXT_CHANGED = "Kept on this device \u2014 the road, the tunnel or the operator changed during the run"
    const val KEPT_MISSED = "Results stay on this device \u00b7 part of the test did not finish"
    const val KEPT_NO_OPERATOR = "Kept on this device \u2014 no operator (ASN) is known for this road"
    const val KEPT_FRONT_DOOR = "Results stay on this device \u00b7 your provider could not be told apart"

    /** What happened to this result: sent, not reported, or kept on the device and why. */
    fun outcomeLine(outcome: SpeedTestOutcome): String = when (outcome) {
        SpeedTestOutcome.Sent -> "Sent"
        SpeedTestOutcome.NotReported -> NOT_REPORTED
        is SpeedTestOutcome.Kept -> when (outcome.reason) {
            // Each sentence here equals the matching KEPT_ constant character for character.
            // Editing one does not change the other.
            SpeedTestReportGate.KeepReason.Home ->
                "Measured through your own node \u2014 kept on this device only."
            SpeedTestReportGate.KeepReason.SharingOffHere ->
                "Results stay on this device \u00b7 turn on Sharing in Settings to send them"
            SpeedTestReportGate.KeepReason.ConfigNotReceived ->
                "Results stay on this device \u00b7 the test settings did not come from ValsaLia"
            SpeedTestReportGate.KeepReason.SharingOffInAccount ->
                "Results stay on this device \u00b7 turn statistics on in your account to send them"
            // Both reasons read as the same sentence.
            SpeedTestReportGate.KeepReason.Interrupted,
            SpeedTestReportGate.KeepReason.ContextChanged ->
                "Kept on this device \u2014 the road, the tunnel or the operator changed during the run"
            SpeedTestReportGate.KeepReason.Missed ->
                "Results stay on this device \u00b7 part of the test did not finish"
            SpeedTestReportGate.KeepReason.NoOperator ->
                "Kept on this device \u2014 no operator (ASN) is known for this road"
            SpeedTestReportGate.KeepReason.FrontDoor ->
                "Results stay on this device \u00b7 your provider could not be told apart"
        }
    }

    const val CANCEL = "Cancel"

    /** The footer lines: the outcome, when there is one, and the budget line. */
    fun footer(outcome: SpeedTestOutcome?, hasRun: Boolean, running: Boolean, ceilingMB: Int): List<String> = listOfNotNull(
        outcome?.let(::outcomeLine),
        budgetLine(hasRun, running, ceilingMB),
    )

    const val PING_NOTE =
        "Ping is a TCP handshake, not ICMP: through a tunnel the local stack would answer an echo " +
            "itself. A lost SYN is retransmitted, so it shows up as a slower probe rather than as loss."
    const val PING_NOTE_TUNNEL =
        "Through the VPN, ping is the round trip of a small request on an open connection: the " +
            "first one, which opens it, is left out."
}
