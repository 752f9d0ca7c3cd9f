/*
 * Holds the fixed English text of the Sharing section as constant strings rather than Android
 * resources.
 */
package com.valsalia.android.ui.settings

/** Words shown in the Sharing section. */
object SharingWords {
    const val TITLE: String = "Sharing"
    const val SWITCH: String = "Share what the checks found"
    /**
     * Built with + from literals, which a const val allows.
     */
    const val FOOTER: String =
        "On, you help us make ValsaLia better. The app sends what it measured: which node, the " +
            "type of network, your provider and country (that is how we tell networks apart — " +
            "never your address) and the numbers. Off, every measurement stays on this phone. " +
            "Either way, where you go is never logged — not by this app, not by a node, not by us."
}
