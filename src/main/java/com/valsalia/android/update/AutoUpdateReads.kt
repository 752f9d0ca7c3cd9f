package com.valsalia.android.update

import com.valsalia.android.tunnel.TunnelState

/** What [AutoUpdateRule] asks about the device and the settings, as it stands right now. */
class AutoUpdateReads(
    /** The Android release the device is running. */
    val sdk: Int,
    val disclosureAccepted: () -> Boolean,
    /** That the app is on screen. */
    val onScreen: () -> Boolean,
    val canInstall: () -> Boolean,
    val unmeteredNetwork: () -> Boolean,
    /** That another update is already on its way. */
    val busy: () -> Boolean,
    val tunnel: () -> TunnelState,
    /** Another app's VPN is currently up. */
    val otherVpnUp: () -> Boolean,
    val autoConnect: () -> Boolean,
    val signedIn: () -> Boolean,
    val startChosen: () -> Boolean,
    val held: () -> Boolean,
)
