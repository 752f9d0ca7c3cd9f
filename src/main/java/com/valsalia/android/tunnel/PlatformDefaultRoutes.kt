package com.valsalia.android.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import com.valsalia.android.central.DeviceNetwork

/** The platform's default network, heard through [ConnectivityManager]'s default-network callback. */
object PlatformDefaultRoutes {
    /**
     * Each registration assembles its own route from the callbacks ([DefaultRouteReadings]); a
     * VPN is the VPN transport. Without a ConnectivityManager nothing is ever heard.
     */
    fun of(context: Context): DefaultRouteCalls = DefaultRouteCalls { onRoute ->
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java)
            ?: return@DefaultRouteCalls AutoCloseable {}
        val readings = DefaultRouteReadings<Network, LinkProperties>(DeviceNetwork::tableOf, onRoute)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = synchronized(readings) { readings.available(network) }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = synchronized(readings) {
                readings.capabilitiesChanged(network, caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            }

            override fun onLinkPropertiesChanged(network: Network, link: LinkProperties) =
                synchronized(readings) { readings.linkPropertiesChanged(network, link) }

            override fun onLost(network: Network) = synchronized(readings) { readings.lost(network) }
        }
        cm.registerDefaultNetworkCallback(callback)
        AutoCloseable { cm.unregisterNetworkCallback(callback) }
    }
}
