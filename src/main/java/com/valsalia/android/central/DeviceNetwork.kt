package com.valsalia.android.central

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.valsalia.core.client.NetworkFingerprint
import com.valsalia.core.logic.InterfaceTable
import com.valsalia.core.logic.NetworkIdentity
import java.net.Inet4Address
import java.net.Inet6Address

/**
 * The network this device is on, read from the Android system service: a fingerprint of the
 * active capabilities, and an identity built from that fingerprint and the table of interfaces.
 */
class DeviceNetwork(context: Context) : NetworkReading {

    /**
     * Best effort throughout: no service, no network or no capabilities is an honest "unknown",
     * never a crash. Behind a VPN the interface table is left empty.
     */
    override fun fingerprint(): String = capabilities()?.let { fingerprintOf(it) } ?: "unknown"

    override fun identity(): String {
        // The active network is read once, and capabilities and link properties are both taken
        // from that same network.
        val network = try {
            connectivity?.activeNetwork
        } catch (_: Exception) {
            // No service, a throw or no active network all give "unknown", and no table is built.
            null
        } ?: return "unknown"
        val caps = capabilitiesOf(network) ?: return "unknown"
        val fingerprint = fingerprintOf(caps)
        // On a VPN the tunnel's addresses are left out of the identity.
        val table = if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            InterfaceTable(listOf())
        } else {
            tableOf(linkPropertiesOf(network))
        }
        return NetworkIdentity.current(fingerprint, table)
    }

    /**
     * This is null when the system service is absent, and every read then gives "unknown".
     */
    private val connectivity: ConnectivityManager? =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)

    /** The active capabilities, best effort: permission denied or no service both read as unknown. */
    private fun capabilities(): NetworkCapabilities? =
        try {
            connectivity
                ?.activeNetwork
                ?.let { capabilitiesOf(it) }
        } catch (_: Exception) {
            null
        }

    private fun capabilitiesOf(network: Network): NetworkCapabilities? =
        try {
            connectivity?.getNetworkCapabilities(network)
        } catch (_: Exception) {
            null
        }

    private fun linkPropertiesOf(network: Network): LinkProperties? =
        try {
            connectivity?.getLinkProperties(network)
        } catch (_: Exception) {
            null
        }

    /**
     * The road-change watch. Registers one default-network callback and delivers the settled
     * identity string on the main looper to [onRoad]. Bursts of callbacks coalesce over
     * [SETTLE_MS], so one transition costs one delivery. Answers the watch's end, which lets the
     * callback and a pending delivery go.
     */
    fun watch(onRoad: (String) -> Unit): () -> Unit {
        // Without the service nothing is registered, and onRoad is never called.
        val cm = connectivity ?: return {}
        val handler = Handler(Looper.getMainLooper())
        val fire =
            Runnable {
                try {
                    onRoad(identity())
                } catch (e: Exception) {
                    Log.w(TAG, "road watch: the handler threw (${e.javaClass.simpleName})")
                }
            }

        fun changed() {
            // Each callback restarts the window: callbacks at 0, 400 and 900 ms give one delivery
            // at 2,400 ms.
            handler.removeCallbacks(fire)
            handler.postDelayed(fire, SETTLE_MS)
        }
        val callback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = changed()

                override fun onLost(network: Network) = changed()

                // Capabilities and link properties both feed the identity, so both settle.
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = changed()

                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = changed()
            }
        try {
            cm.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
            Log.w(TAG, "road watch: could not register (${e.javaClass.simpleName}); a road change is noticed by the next failed call")
            return {}
        }
        return {
            handler.removeCallbacks(fire)
            cm.unregisterNetworkCallback(callback)
        }
    }

    companion object {
        private const val TAG = "LanternwayCentral"

        /** One delivery per transition: a road change arrives as a callback burst, not a sample. */
        const val SETTLE_MS = 1_500L

        /**
         * The fingerprint of a capability set: internet, then the wired, Wi-Fi and cellular transports.
         */
        fun fingerprintOf(caps: NetworkCapabilities): String =
            NetworkFingerprint.of(
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            )

        /**
         * The table of interfaces: a link entry plus each IPv4 or IPv6 address the link carries;
         * other address classes are skipped. No link or no interface name gives an empty table.
         */
        fun tableOf(link: LinkProperties?): InterfaceTable {
            val interfaceName = link?.interfaceName ?: return InterfaceTable(listOf())
            // The link entry always comes first and carries no address.
            val raw = mutableListOf(
                InterfaceTable.Raw(
                    interfaceName, InterfaceTable.Raw.Kind.Link, address = null, mtu = null)
            )
            // For example, a link with one IPv4 and one IPv6 address gives three raw entries:
            // Link, V4 and V6.
            link.linkAddresses.forEach { la ->
                val kind = when (la.address) {
                    is Inet4Address -> InterfaceTable.Raw.Kind.V4
                    is Inet6Address -> InterfaceTable.Raw.Kind.V6
                    else -> return@forEach
                }
                raw += InterfaceTable.Raw(
                    interfaceName, kind, la.address.hostAddress, mtu = null,
                )
            }
            return InterfaceTable.merge(raw)
        }
    }
}
