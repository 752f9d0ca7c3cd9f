/*
 * Holds the fixed English wording of the VPN section: a title, one label per setting, named like
 * its tag in VpnTags, and a footer that applies to all of them.
 */
package com.valsalia.android.ui.settings

/** The words the VPN section says. */
internal object VpnWords {
    const val TITLE = "VPN"
    const val AUTO_CONNECT = "Connect automatically"
    const val ALWAYS_ON = "System always-on VPN"
    const val BLOCK_ADS = "Block ads and trackers"
    const val LAN = "Allow local network access"
    const val FOOTER = "If the VPN drops, traffic goes out over your normal connection. All of these apply on the next connection."

    /**
     * Each caption goes with the label of the same name minus the CAPTION suffix, and the
     * always-on caption sends the user to the system settings.
     */
    const val AUTO_CONNECT_CAPTION =
        "ValsaLia connects on any network, including after a restart. Disconnecting by hand turns this off."
    const val ALWAYS_ON_CAPTION = "Android's always-on VPN is set in the system's VPN settings, not here."
    const val BLOCK_ADS_CAPTION =
        "Ads and trackers stop loading. Uses AdGuard DNS. We don't record what you look up."
    const val LAN_CAPTION =
        "Printers, file shares and other devices on your local network stay reachable while the VPN is on. Off, that traffic goes into the VPN too."
}
