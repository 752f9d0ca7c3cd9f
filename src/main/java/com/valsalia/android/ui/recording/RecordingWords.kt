/*
 * Holds the text of the recording surface: the consent alert, the rail labels, the send sheet's
 * prompts, the refusal shown for an unknown account, and the reason and receipt lines. The rail
 * and alert composables read the ALERT_, RAIL_ and UNNAMED_ entries directly. ALERT_TITLE and
 * ALERT_MESSAGE are built once, when the object is initialised, from the private minutes value.
 * The rest are constants or small formatters that take counts or a stop outcome.
 */
package com.valsalia.android.ui.recording

/**
 * Every sentence the recording surface says.
 */
object RecordingWords {

    /**
     * Declared above the alert strings because object properties initialise in declaration order;
     * if moved below them, the strings would read the default 0. As a non-const val, it also keeps
     * ALERT_TITLE and ALERT_MESSAGE plain vals rather than const.
     */
    private val minutes = 5

    val ALERT_TITLE: String = "Record traffic for $minutes minutes?"
    val ALERT_MESSAGE: String =
        "For the next $minutes minutes ValsaLia notes which addresses this device " +
            "connects to and how much goes each way — not what is inside. " +
            "Press the button again to stop sooner. When it stops, you can send the recording to us with " +
            "a few words about what broke."
    const val ALERT_START = "Start recording"
    const val ALERT_CANCEL = "Cancel"

    const val RAIL_RECORD = "Record traffic"
    const val RAIL_STOP = "Stop recording"

    const val SEND_PROMPT =
        "A few words about what broke while the recording ran — which site, what you saw. " +
            "The recording goes with them."
    const val SEND_WAITING =
        "Measuring the recorded names on two roads — Send unlocks when the document is ready."
    const val STOPPING = "Stopping the tunnel's half…"
    const val RECEIPT = "recording sent"

    /**
     * For example, measuring(3) gives "Measuring 3 names on two roads…".
     */
    fun measuring(names: Int): String = "Measuring $names names on two roads…"
    /**
     * For example, measured(2, 5) gives "Measuring: 2 of 5 names…"; done is not checked against
     * of.
     */
    fun measured(done: Int, of: Int): String = "Measuring: $done of $of names…"

    // The refusal when the account is not known.
    const val UNNAMED_TITLE = "Recording is not available"
    const val UNNAMED_MESSAGE =
        "ValsaLia has not been told which account this is, and a recording is kept as its account's " +
            "alone. Try again once the dashboard has refreshed."
    const val UNNAMED_OK = "OK"

    /** The reason strings. */
    const val NOT_JOINED =
        "the extension did not join — no tunnel, or no monitor on this road"
    const val APP_WENT_AWAY = "the app went away"
    const val STOP_NOT_CONFIRMED =
        "the extension did not confirm the stop within 5 s; the journal may be short and the roads missing"
    /** The extension was recording another recording, not this one, and did
     *  not stop. Distinct from STOP_NOT_CONFIRMED so the cause is named. */
    const val STOP_ANOTHER =
        "the extension was recording another recording and did not stop for this one; the journal may be short and the roads missing"
    const val UNNAMED = "recording: the account's id is not known — nothing was recorded"
    const val JOINED = "recording: the tunnel joined"
    const val CANCELLED_AT_SHEET = "recording: finalisation cancelled at the sheet"
    const val MARK_REFUSED = "recording: the mark could not be written — nothing was recorded"
    const val STARTED = "recording started"
    const val ABSENCE_NO_TUNNEL = "no tunnel joined this recording"
    const val ABSENCE_REFUSED =
        "the extension refused the recording — the tape says why (an engine with no traffic monitor, " +
            "or a start that did not reach it)"

    /** The stop receipt: the duration alone when the stop was confirmed,
     *  otherwise with the reason appended. */
    fun stopped(seconds: Long, confirmed: Boolean, another: Boolean): String {
        val head = "recording stopped after $seconds s"
        // another is read only when confirmed is false. For example, stopped(42, false, true)
        // appends the other-recording reason after "recording stopped after 42 s", while
        // stopped(42, true, true) returns the head alone.
        return if (confirmed) head
        else when {
            another -> "$head — the extension was recording another recording and did not stop for this one"
            else -> "$head — the extension did not confirm the stop"
        }
    }
}
