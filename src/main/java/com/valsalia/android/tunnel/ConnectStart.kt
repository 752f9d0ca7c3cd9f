package com.valsalia.android.tunnel

/**
 * The start decision, kept pure so a test can pin it without standing up a VPN: whether the app
 * goes foreground first, whether VPN consent stands, and what is said when the tunnel cannot start.
 */
object ConnectStart {

    /** How a start proceeds: whether it goes foreground first, and whether it is a retry. */
    data class Flags(val foregroundFirst: Boolean, val retried: Boolean)

    /** Automatic and foreground starts go foreground first; automatic ones count as retried. */
    fun flags(automatic: Boolean, foregroundStart: Boolean): Flags =
        Flags(foregroundFirst = automatic || foregroundStart, retried = automatic)

    /** The consent source: when [unpressed], consent is taken as given; otherwise [ask] asks. */
    fun consent(unpressed: Boolean, ask: () -> Boolean): () -> Boolean =
        if (unpressed) ({ true }) else ask

    /** The text for a start that was refused: a missing VPN grant for a [SecurityException],
     *  otherwise the app not being in the foreground. */
    fun notForegroundText(refusal: Throwable?): String =
        if (refusal is SecurityException) {
            "VPN permission is not granted. Allow ValsaLia to set up a VPN and try again."
        } else {
            "The tunnel could not start while the app is in the background."
        }

    // Default text when the app could not go foreground.
    private val NOT_FOREGROUND = { "The tunnel could not start while the app is in the background." }

    /** Decides the start. [refuse] gets the text and, where one was named, the server id;
     *  [connect] only ever receives a non-negative server id. */
    fun begin(
        foregroundFirst: Boolean,
        serverID: Long,
        vpnConsent: () -> Boolean,
        goForeground: () -> Boolean,
        refuse: (text: String, retryID: Long?) -> Unit,
        connect: (serverID: Long) -> Unit,
        notForeground: () -> String = NOT_FOREGROUND,
    ) {
        // Going foreground comes before anything else when asked for.
        if (foregroundFirst) {
            if (!goForeground()) {
                refuse(notForeground(), serverID.takeIf { it >= 0 })
                return
            }
        }
        if (serverID < 0) {
            refuse("No server was named.", null)
            return
        }
        if (!vpnConsent()) {
            refuse("VPN permission is not granted. Allow ValsaLia to set up a VPN and try again.", serverID)
            return
        }
        // Otherwise the app goes foreground only after consent.
        if (!foregroundFirst) {
            if (!goForeground()) {
                refuse(notForeground(), serverID)
                return
            }
        }
        connect(serverID)
    }
}
