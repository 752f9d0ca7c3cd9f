package com.valsalia.android.ui.routing

/** The picker's words, kept out of the composable. */
object RoutingWords {
    const val TITLE = "Russian routing"
    /**
     * Also the Done button's label on the routing sheet.
     */
    const val DONE = "Done"
    const val NO_SERVERS = "No servers"

    const val CHOOSE_A_NODE = "Choose a node first."
    /**
     * Shown under the All but Russia row when the SDK is below 33, the only row that can be
     * disabled.
     */
    const val NEEDS_ANDROID_13 = "Needs Android 13 or newer."
    const val NO_RUSSIAN_NODE = "No Russian node in your fleet. Change Russian routing on the Routing tile to see the rest."

    /** The Russian node's shorthand. */
    const val RU = "RU"

    /**
     * Joined into one constant at compile time. The first part's trailing space separates the
     * sentences.
     */
    const val FOOTER =
        "The Russian list comes from ValsaLia's servers and is refreshed with the server list. " +
            "A site it does not name is treated as the rest of the internet."

    /** The place header's caption, which depends on whether the VPN is on. */
    fun headerCaption(vpnIsOn: Boolean): String =
        if (vpnIsOn) {
            "VPN is on, so this is the address you had before it came up. " +
                "Choose how Russian traffic should be routed."
        } else {
            "VPN is off. Choose how Russian traffic should be routed."
        }

    /** The lockdown warning. */
    const val LOCKDOWN =
        "With “Block connections without VPN” on, Android may drop " +
            "traffic kept off the VPN."

    /** The place header's line: the address and the operator, whichever are known, joined by a dot. */
    fun placeLine(
        ip: String?,
        operatorLabel: String?,
    ): String =
        listOfNotNull(ip, operatorLabel).joinToString(" · ")
}
