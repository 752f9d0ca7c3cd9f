package com.valsalia.android.tunnel

/**
 * What begins the Home tunnel, decided where an error may still reach a person.
 *
 * The order is enforced here: VPN consent is asked before entering the foreground (unless
 * [foregroundFirst] is set), and nothing is connected until both hold. Every refusal is
 * answered through [refuse].
 */
object HomeConnectStart {

    fun begin(
        foregroundFirst: Boolean,
        target: TunnelTarget.Home,
        vpnConsent: () -> Boolean,
        goForeground: () -> Boolean,
        refuse: (String, TunnelTarget?) -> Unit,
        connect: (TunnelTarget.Home) -> Unit,
        // Message given when the foreground could not be entered.
        notForeground: () -> String = { "The tunnel could not start while the app is in the background." },
    ) {
        // When asked to, entering the foreground comes before anything else.
        if (foregroundFirst && !goForeground()) {
            refuse(notForeground(), target)
            return
        }

        // An empty nodeID is refused with a null target. When foregroundFirst is set, the
        // foreground may already have been entered by then.
        if (target.nodeID.isEmpty()) {
            refuse("No server was named.", null)
            return
        }
        // Consent is asked before the foreground unless foregroundFirst is set, so a refused
        // consent never enters it.
        if (!vpnConsent()) {
            refuse("VPN permission is not granted. Allow ValsaLia to set up a VPN and try again.", target)
            return
        }
        if (!foregroundFirst && !goForeground()) {
            // Otherwise the foreground is entered only once VPN consent holds.
            refuse(notForeground(), target)
            return
        }

        // This is reached only when both vpnConsent and goForeground returned true.
        connect(target)
    }
}
