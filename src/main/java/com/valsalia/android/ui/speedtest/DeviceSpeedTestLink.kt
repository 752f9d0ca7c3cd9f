/*
 * Answers the speed test's questions about the current connection from Android's
 * ConnectivityManager: a transport label, whether the link is metered, the device model and a
 * local IPv4 address. Each call looks up the active network again, so the answers follow network
 * changes between calls. A missing service, no active network or a thrown exception yields a
 * default: "other", not expensive, or a null address.
 */
package com.valsalia.android.ui.speedtest

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.Inet4Address

/** Reads the active network from Android's connectivity service. */
class DeviceSpeedTestLink(context: Context) : SpeedTestLink {
    /**
     * getSystemService may return null, so every use below goes through a safe call.
     */
    private val connectivity =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)

    /**
     * Exceptions from the connectivity service become null, so callers treat them the same as
     * having no active network.
     */
    private fun capabilities(): NetworkCapabilities? =
        try {
            connectivity?.activeNetwork?.let(connectivity::getNetworkCapabilities)
        } catch (_: Exception) {
            null
        }

    override fun label(): String {
        val caps = capabilities() ?: return "other"
        return labelOf(
            wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            wired = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
            expensive = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        )
    }

    override fun isExpensive(): Boolean {
        val caps = capabilities() ?: return false
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * A missing or blank model name falls back to "Android".
     */
    override fun device(): String =
        Build.MODEL?.trim()?.takeIf { it.isNotEmpty() } ?: "Android"

    override fun internalAddress(): String? =
        try {
            // Takes the first non-loopback IPv4 address of the active link, so a link with only
            // IPv6 addresses yields null.
            connectivity?.activeNetwork?.let(connectivity::getLinkProperties)
                ?.linkAddresses
                ?.map { it.address }
                ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress
        } catch (_: Exception) {
            null
        }

    companion object {
        /** Wifi > cellular > wired > fall back to cellular when metered/expensive. */
        fun labelOf(
            wifi: Boolean,
            cellular: Boolean,
            wired: Boolean,
            expensive: Boolean,
        ): String = when {
            // The checks run in order, so a network with both wifi and cellular transports is
            // labelled "wifi".
            wifi -> "wifi"
            cellular -> "cellular"
            wired -> "wired"
            // This is reached only when there is no wifi, cellular or wired transport; for
            // example, false, false, false, true gives "cellular".
            expensive -> "cellular"
            else -> "other"
        }
    }
}
