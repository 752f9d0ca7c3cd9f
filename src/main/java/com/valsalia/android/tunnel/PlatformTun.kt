package com.valsalia.android.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import java.net.InetAddress
import com.valsalia.android.central.DeviceNetwork

/** [TunBuilder] over the platform's [VpnService.Builder]; each address is a numeric literal, read without a lookup. */
internal class PlatformTunBuilder(val builder: VpnService.Builder) : TunBuilder {
    override fun addAddress(address: String, prefixLength: Int) { builder.addAddress(InetAddress.getByName(address), prefixLength) }
    override fun addRoute(address: String, prefixLength: Int) { builder.addRoute(InetAddress.getByName(address), prefixLength) }
    override fun excludeRoute(address: String, prefixLength: Int) {
        builder.excludeRoute(IpPrefix(InetAddress.getByName(address), prefixLength))
    }
    override fun addDnsServer(address: String) { builder.addDnsServer(InetAddress.getByName(address)) }
    override fun setSession(session: String) { builder.setSession(session) }
    override fun setMtu(mtu: Int) { builder.setMtu(mtu) }
    override fun allowIPv6() { builder.allowFamily(android.system.OsConstants.AF_INET6) }
    override fun addDisallowedApplication(packageName: String) { builder.addDisallowedApplication(packageName) }
    override fun setMetered(metered: Boolean) { builder.setMetered(metered) }
}

/** [NetworkCalls] over the platform's [ConnectivityManager]. */
internal class PlatformNetworks(context: Context) : NetworkCalls<Network> {
    private val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java)!!

    private fun request(capabilities: Set<Int>): NetworkRequest =
        NetworkRequest.Builder().apply { capabilities.forEach { addCapability(it) } }.build()

    override fun present(capabilities: Set<Int>): Map<Network, Boolean> =
        cm.allNetworks.mapNotNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (capabilities.all(caps::hasCapability)) network to caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) else null
        }.toMap()

    private fun callback(events: NetworkEvents<Network>) = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = events.available(network)
        override fun onLost(network: Network) = events.lost(network)
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
            events.validated(network, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        override fun onLinkPropertiesChanged(network: Network, link: LinkProperties) =
            events.linked(network, DeviceNetwork.tableOf(link))
    }

    override fun registerAll(capabilities: Set<Int>, events: NetworkEvents<Network>): AutoCloseable {
        val callback = callback(events)
        cm.registerNetworkCallback(request(capabilities), callback)
        return AutoCloseable { runCatching { cm.unregisterNetworkCallback(callback) } }
    }

    override fun registerBestMatching(capabilities: Set<Int>, events: NetworkEvents<Network>): AutoCloseable {
        val callback = callback(events)
        cm.registerBestMatchingNetworkCallback(request(capabilities), callback, android.os.Handler(android.os.Looper.getMainLooper()))
        return AutoCloseable { runCatching { cm.unregisterNetworkCallback(callback) } }
    }
}
