/*
 * Each tag starts with "vpn-", keeping it apart from the "traffic-" tags in this package; setting
 * tags share names with their labels in VpnWords.
 */
package com.valsalia.android.ui.settings

/** Every tag the section declares. */
internal object VpnTags {
    const val SECTION = "vpn-section"
    const val TITLE = "vpn-title"
    const val AUTO_CONNECT = "vpn-auto-connect"
    const val ALWAYS_ON = "vpn-always-on"
    const val BLOCK_ADS = "vpn-block-ads"
    const val LAN = "vpn-lan"
    const val FOOTER = "vpn-footer"
}
