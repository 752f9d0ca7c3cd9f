package com.valsalia.android.tunnel

import android.net.ConnectivityManager
import android.net.Network

/**
 * [ConnectivityManager.NetworkCallback] that fires [available] whenever a network becomes available.
 */
internal class AvailableCallback(
    private val available: () -> Unit,
) : ConnectivityManager.NetworkCallback() {
    /**
     * Fires for every network that comes up, so available may run several times.
     */
    override fun onAvailable(network: Network) {
        available()
    }
}
