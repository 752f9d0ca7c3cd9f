package com.valsalia.android.update

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log

/**
 * Picks the network an update download is taken on, and watches that network
 * while the download runs.
 */
internal object DownloadNetwork {

    private const val TAG = "ValsaLiaUI"

    /**
     * Reads every network the system reports and lets [choose] take one.
     * Returns null when the networks could not be read or none of them fits.
     */
    fun pick(context: Context): Candidate<Network>? {
        val nets =
            try {
                val m = context.getSystemService(ConnectivityManager::class.java)!!
                val active = m.activeNetwork
                // Networks whose capabilities come back null are dropped; each remaining one is
                // marked active when it equals the system's active network.
                m.allNetworks.mapNotNull { n ->
                    m.getNetworkCapabilities(n)?.let { candidate(n, it, n == active) }
                }
            } catch (e: Exception) {
                Log.i(TAG, "auto-update: the networks could not be read (${e.javaClass.simpleName}) — none taken")
                return null
            }
        // The running SDK level decides whether a candidate must also be foreground to qualify.
        return choose(Build.VERSION.SDK_INT, nets)
    }

    /**
     * Returns a function that watches [network] and fires the given `onGone`
     * through a [NetworkWatcher]. Below Android 12 nothing is watched.
     */
    fun watch(context: Context, network: Network): (() -> Unit) -> AutoCloseable = { onGone ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // No watch on these versions; the download goes on unwatched.
            AutoCloseable {}
        } else {
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            observing(
                network = network,
                onGone = onGone,
                register = { watcher ->
                    val callback = WatchCallback(watcher)
                    cm.registerNetworkCallback(watchRequest(), callback)
                    AutoCloseable { unregister(cm, callback) }
                },
                firstLook = { cm.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) },
                log = { Log.i(TAG, it) },
            )
        }
    }

    /** A request matching every network with internet access. */
    internal fun watchRequest(): NetworkRequest =
        NetworkRequest.Builder()
            .clearCapabilities()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

    /**
     * Puts a [NetworkWatcher] on [network] through [register] and hands it
     * [firstLook]'s answer. If either step throws, the failure is logged and
     * nothing is watched.
     */
    internal fun <N : Any> observing(
        network: N,
        onGone: () -> Unit,
        register: (com.valsalia.android.update.NetworkWatcher<N>) -> AutoCloseable,
        firstLook: () -> Boolean?,
        log: (String) -> Unit,
    ): AutoCloseable {
        val watcher = com.valsalia.android.update.NetworkWatcher(network, onGone)
        // Registering comes before the first look, so a change that lands between the two reaches
        // the callback instead of being missed.
        val registration =
            try {
                register(watcher)
            } catch (e: Exception) {
                log("auto-update: the download's network could not be watched (${e.javaClass.simpleName}) — unwatched")
                // An empty closeable lets the caller close the result the same way whether or not
                // a watch is in place.
                return AutoCloseable {}
            }
        // A failure after registering must not leave the registration behind.
        try {
            // firstLook may give null, as when the network reports no capabilities; the watcher
            // receives that null as it is.
            watcher.firstLook(firstLook())
        } catch (e: Exception) {
            registration.close()
            log("auto-update: the download's network could not be watched (${e.javaClass.simpleName}) — unwatched")
            return AutoCloseable {}
        }
        return registration
    }

    private fun unregister(cm: ConnectivityManager, callback: ConnectivityManager.NetworkCallback) {
        try {
            cm.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            // Dropping the watch is best effort; a failure is only logged.
            Log.i(TAG, "auto-update: the watch on the download's network could not be dropped (${e.javaClass.simpleName})")
        }
    }

    /**
     * What one network reports, reduced to what [choose] looks at. A network
     * without `NET_CAPABILITY_NOT_VPN` counts as a VPN.
     */
    data class Candidate<N : Any>(
        val network: N,
        val transport: Transport,
        val vpn: Boolean,
        val internet: Boolean,
        val validated: Boolean,
        val notRestricted: Boolean,
        val notMetered: Boolean,
        val foreground: Boolean,
        val active: Boolean,
    )

    enum class Transport(val word: String) {
        Wifi("wifi"),
        Ethernet("ethernet"),
        Cellular("cellular"),
        Other("other"),
    }

    /**
     * The network an update is taken on. Only non-VPN, validated, unrestricted,
     * unmetered networks with internet access qualify (from API 28 they must be
     * foreground too). The active one is preferred; otherwise the best by
     * [rank]: Ethernet, Wi-Fi, cellular, other.
     */
    fun <N : Any> choose(sdk: Int, networks: List<Candidate<N>>): Candidate<N>? {
        // Below API 28 every candidate's foreground flag is false, so that check is skipped there;
        // otherwise no network could qualify.
        val eligible = networks.filter {
            !it.vpn &&
                it.internet &&
                it.validated &&
                it.notRestricted &&
                it.notMetered &&
                (sdk < Build.VERSION_CODES.P || it.foreground)
        }
        // An eligible active network wins outright. Otherwise the lowest rank wins, and ties keep
        // list order. No eligible network gives null.
        return eligible.firstOrNull { it.active }
            ?: eligible.minByOrNull { rank(it.transport) }
    }

    private fun rank(t: Transport): Int = when (t) {
        Transport.Ethernet -> 0
        Transport.Wifi -> 1
        Transport.Cellular -> 2
        Transport.Other -> 3
    }

    private fun candidate(network: Network, caps: NetworkCapabilities, active: Boolean): Candidate<Network> {
        // Ethernet is tested before Wi-Fi and cellular, so a network carrying several of these
        // transports takes the first that matches.
        val transport =
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Transport.Ethernet
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Transport.Wifi
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Transport.Cellular
                else -> Transport.Other
            }
        // The VPN transport alone marks a network as a VPN, even when NET_CAPABILITY_NOT_VPN is
        // also present.
        return Candidate(
            network = network,
            transport = transport,
            vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
            internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            notRestricted = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED),
            notMetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            foreground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND),
            active = active,
        )
    }
}
