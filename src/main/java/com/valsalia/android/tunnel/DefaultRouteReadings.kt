package com.valsalia.android.tunnel

import com.valsalia.core.logic.InterfaceTable

/**
 * Assembles the default route from network callbacks that arrive separately: the network, whether
 * it is a VPN, and its link properties. A route is reported only once both readings for the
 * current network are known; a new network discards the readings of the previous one.
 */
class DefaultRouteReadings<N : Any, L : Any>(
    private val tableOf: (L) -> InterfaceTable,
    private val onRoute: (DefaultRoute?) -> Unit,
) {
    private var network: N? = null
    private var isVpn: Boolean? = null
    private var link: L? = null

    fun available(network: N) = adopt(network)

    fun capabilitiesChanged(network: N, isVpn: Boolean) {
        adopt(network)
        this.isVpn = isVpn
        tell()
    }

    fun linkPropertiesChanged(network: N, link: L) {
        adopt(network)
        this.link = link
        tell()
    }

    fun lost(network: N) {
        if (network != this.network) return
        this.network = null
        isVpn = null
        link = null
        onRoute(null)
    }

    /** Switches to [network], forgetting the readings of any other one. */
    private fun adopt(network: N) {
        if (network == this.network) return
        this.network = network
        isVpn = null
        link = null
    }

    private fun tell() {
        val wears = isVpn ?: return
        val topology = link ?: return
        onRoute(DefaultRoute(wears, if (wears) tableOf(topology) else InterfaceTable(emptyList())))
    }
}
