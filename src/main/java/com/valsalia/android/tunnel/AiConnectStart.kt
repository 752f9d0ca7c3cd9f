package com.valsalia.android.tunnel

/**
 * The order in which a connection the assistant asked for may begin: starting a tunnel
 * takes both the right to run a VPN and the app standing in the foreground.
 */
object AiConnectStart {
    /**
     * Ask for VPN consent and bring the app to the front, then [connect]. Each failed
     * step is reported through [refuse] and stops the start.
     *
     * @param foregroundFirst Bring the app to the front before asking for VPN consent.
     */
    fun begin(
        foregroundFirst: Boolean,
        vpnConsent: () -> Boolean,
        goForeground: () -> Boolean,
        refuse: (String) -> Unit,
        connect: () -> Unit,
        notForeground: () -> String = {
            "The tunnel could not start while the app is in the background."
        },
    ) {
        // goForeground runs exactly once: here when foregroundFirst, otherwise after consent
        // below.
        if (foregroundFirst && !goForeground()) return refuse(notForeground())
        if (!vpnConsent()) {
            return refuse(
                "VPN permission is not granted. Allow NullPath to set up a VPN and try again.",
            )
        }
        if (!foregroundFirst && !goForeground()) return refuse(notForeground())
        // Reached only when both consent and foreground succeeded; any refusal returns before
        // this.
        connect()
    }
}
