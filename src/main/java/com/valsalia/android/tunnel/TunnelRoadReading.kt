package com.valsalia.android.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.valsalia.android.central.DeviceNetwork
import com.valsalia.android.central.NetworkReading
import com.valsalia.core.client.NetworkFingerprint
import com.valsalia.core.logic.InterfaceTable
import com.valsalia.core.logic.NetworkIdentity
import java.net.DatagramSocket
import javax.net.SocketFactory

/**
 * [com.valsalia.android.central.NetworkReading] read from the ROAD, not from
 * the tunnel.
 *
 * [com.valsalia.android.central.DeviceNetwork] reads `ActiveNetwork`, and in
 * VpnService mode that is the TUN. This reads the physical networks instead
 * (transport + the INTERNET capability the tunnel lacks), so the kind,
 * identity, table and socket factory of the ROAD are all read from the same
 * network.
 */
class TunnelRoadReading(private val networks: () -> List<Under>) : NetworkReading {

    /** One physical road: the kind plus its own-interface table, its socket
     *  factory and its default gateways. [bindDatagram] pins a datagram socket
     *  to the road: a [SocketFactory] only makes stream sockets, so datagrams
     *  must be bound separately or they leave through the tunnel's TUN instead
     *  of the road. */
    data class Under(
        val validated: Boolean,
        val vpn: Boolean,
        val internet: Boolean,
        val wired: Boolean,
        val wifi: Boolean,
        val cellular: Boolean,
        val table: InterfaceTable,
        val sockets: SocketFactory? = null,
        val gateways: List<String> = emptyList(),
        val metered: Boolean = false,
        val bindDatagram: ((DatagramSocket) -> Unit)? = null,
    )

    /** Live networks in preference order (best first); empty if unreadable. */
    internal fun roads(): List<Under> {
        /**
         * Any exception while listing networks reads as no roads, so fingerprint and identity fall
         * back to "unknown".
         */
        val list = try {
            networks()
        } catch (_: Exception) {
            return emptyList()
        }
        return ranked(list)
    }

    /** The single best road, or null when there is none. */
    internal fun best(): Under? = roads().firstOrNull()

    override fun fingerprint(): String = best()?.kind() ?: "unknown"

    override fun identity(): String = best()?.let { NetworkIdentity.current(it.kind(), it.table) } ?: "unknown"

    /** Non-null (0) while a usable road exists. */
    fun interfaceIndex(): Int? = best()?.let { 0 }

    /** The best road as `OffTunnelAsk` uses it, or null. */
    internal fun physical(): OffTunnelAsk.Physical? = best()?.let { physicalOf(it) }

    companion object {
        /** A reading over the device's networks, read through [ConnectivityManager]. */
        fun of(context: Context): TunnelRoadReading {
            val cm = context.applicationContext
                .getSystemService(ConnectivityManager::class.java)
            // NOT_VPN is taken out of the required set so this test never drops a network for it;
            // VPN networks are still flagged through `vpn` below and removed in [ranked].
            val required = UnderlyingNetworkWatch.roadCapabilities(Build.VERSION.SDK_INT) -
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN
            // The lambda queries ConnectivityManager again on every call, so each reading reflects
            // the current networks rather than a snapshot.
            return TunnelRoadReading {
                // A missing ConnectivityManager reads as no roads instead of failing.
                if (cm == null) {
                    emptyList()
                } else {
                    cm.allNetworks.mapNotNull { network ->
                        val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
                        // A network missing any one of the required capabilities is skipped, not
                        // reported as a lesser road.
                        if (!required.all { caps.hasCapability(it) }) return@mapNotNull null
                        // Link properties may be null; the gateway list is then empty.
                        val lp = cm.getLinkProperties(network)
                        // Either sign marks a VPN: the VPN transport, or a missing NOT_VPN
                        // capability.
                        Under(
                            validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                            vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
                            internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                            wired = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
                            wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                            cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                            table = DeviceNetwork.tableOf(lp),
                            sockets = network.socketFactory,
                            gateways = lp?.routes.orEmpty()
                                .filter { it.isDefaultRoute && it.hasGateway() }
                                .mapNotNull { it.gateway?.hostAddress },
                            // NET_CAPABILITY_NOT_METERED is the platform's own
                            // metered flag for this network — no transport guess.
                            metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                        ) { socket -> network.bindSocket(socket) }
                    }
                }
            }
        }

        /** VPN networks and networks without INTERNET are dropped; validated
         *  networks come first, then ethernet, wifi, cellular. */
        internal fun ranked(nets: List<Under>): List<Under> =
            nets
                .filter { !it.vpn && it.internet }
                .sortedWith(compareByDescending<Under> { it.validated }.thenBy { it.rank() })

        /**
         * The rank only orders roads within the same validated group, so a validated cellular road
         * still comes before an unvalidated wired one. A network with several transports takes the
         * lowest rank that applies.
         */
        private fun Under.rank(): Int = when {
            wired -> 0
            wifi -> 1
            cellular -> 2
            else -> 3
        }

        private fun Under.kind(): String =
            NetworkFingerprint.of(internet, wired, wifi, cellular)

        /** The road named after its first own interface (e.g. rmnet_data0 on
         *  cellular), or its kind when it has none. No socket factory → null. */
        internal fun physicalOf(road: Under): OffTunnelAsk.Physical? {
            // A road without a socket factory cannot carry off-tunnel traffic, so it yields no
            // Physical.
            val engage = road.sockets ?: return null
            return OffTunnelAsk.Physical(road.table.entries.firstOrNull()?.name ?: road.kind(), engage)
        }
    }
}
