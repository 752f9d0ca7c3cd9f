package com.valsalia.android.ui

/**
 * What the connect panel says and does, decided in one table from the status text.
 */
object ConnectHero {
    fun headline(status: String): String {
        val s = status.lowercase()
        // Order matters: "reconnecting" and "disconnecting" both contain "connecting", so they
        // must come after the more specific checks above them.
        return when {
            s.contains("waiting for network") -> "Waiting for network"
            s.contains("reconnecting") -> "Reconnecting…"
            s.contains("disconnecting") -> "Disconnecting…"
            s.contains("connecting") -> "Connecting…"
            s.contains("testing") -> "Testing…"
            // Connected is checked before error, so a status holding both reads Connected.
            isConnected(s) -> "Connected"
            s.contains("error") -> "Connection failed"
            else -> "Connect"
        }
    }

    /**
     * The server name to show. While testing or connected the active server's name wins, otherwise
     * the chosen target's.
     */
    fun placeLine(status: String, targetName: String?, activeName: String?): String {
        val s = status.lowercase()
        // Testing counts as active, so a running test already prefers the active server's name.
        val active = s.contains("testing") || isConnected(s)
        return when {
            active -> activeName ?: targetName
            targetName != null -> targetName
            else -> activeName
        }
            ?: when {
                // With no name while testing or connected, the line stays empty.
                active -> ""
                else -> "Pick a server below"
            }
    }

    /**
     * The line under the headline: the error with a retry hint, the active transport while
     * connected, and empty otherwise.
     */
    fun detailLine(status: String, statusMessage: String, activeTransport: String?): String {
        val s = status.lowercase()
        return when {
            // With an empty message only the hint shows, with no leading separator.
            s.contains("error") ->
                if (statusMessage.isEmpty()) "Tap to retry" else "$statusMessage · Tap to retry"
            isConnected(s) -> activeTransport ?: ""
            else -> ""
        }
    }

    // The note, if any, followed by the cancel hint.
    fun busyDetail(note: String?): String =
        listOfNotNull(note, TAP_TO_CANCEL).joinToString(" · ")

    fun gesture(status: String, hasTarget: Boolean): HeroGesture {
        val s = status.lowercase()
        when {
            // Checked first, since "disconnecting" also contains "connecting".
            s.contains("disconnecting") -> return HeroGesture.Nothing
            s.contains("connecting") -> return HeroGesture.Cancel
            s.contains("testing") -> return HeroGesture.Cancel
            isConnected(s) -> return HeroGesture.Disconnect
        }
        // Idle, disconnected and failed states all end here. Without a target a tap does nothing.
        return if (hasTarget) HeroGesture.Connect else HeroGesture.Nothing
    }

    /**
     * "disconnected" also contains "connected", so any "dis" rules a match out.
     */
    private fun isConnected(s: String): Boolean = "connected" in s && "dis" !in s

    /** When the cancellable busy state began: [since] if known, else [now]; null when not busy. */
    fun busyClock(status: String, hasTarget: Boolean, since: Long?, now: Long): Long? =
        if (gesture(status, hasTarget) == HeroGesture.Cancel) since ?: now else null

    const val TAP_TO_CANCEL = "Tap to cancel"
    const val TAP_TO_RETRY = "Tap to retry"
    const val PICK_A_SERVER = "Pick a server below"
}
