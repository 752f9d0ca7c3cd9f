package com.valsalia.android.update

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * The [ConnectivityManager.NetworkCallback] that forwards lost networks and
 * metering changes to [watcher], which decides what they mean.
 */
internal class WatchCallback(
    private val watcher: NetworkWatcher<Network>,
) : ConnectivityManager.NetworkCallback() {

    /**
     * The request matches every internet network, so losses and changes on other networks arrive
     * here too and are passed on with the network.
     */
    override fun onLost(lost: Network) {
        watcher.lost(lost)
    }

    override fun onCapabilitiesChanged(changed: Network, caps: NetworkCapabilities) {
        watcher.changed(changed, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
    }
}
