package com.valsalia.android.carry

import android.content.Context
import com.valsalia.android.App
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.store.DeviceStoreException
import com.valsalia.core.engines.ProbeCredential
import java.util.Base64

/**
 * The credential that names this client to every node it probes or opens a door on: the proxy id
 * and tunnel address its server list gives this device, and its WireGuard key. Its fields are
 * empty before a sign-in has left them in the store, or while the store refuses.
 */
object FleetProbe {
    /** The store [credential] is read from, this process's own: set by [use]. */
    @Volatile
    var store: DeviceStore? = null

    /** Reads the credential from [context]'s process store: the app's where Central's doors are installed, `:tunnel`'s where its probes are. */
    fun use(context: Context) {
        store = (context.applicationContext as? App)?.store ?: DeviceStore(context.applicationContext)
    }

    val credential: ProbeCredential
        get() {
            val store = store
            return try {
                val servers = store?.cachedServers.orEmpty()
                ProbeCredential(
                    proxyUUID = servers.firstNotNullOfOrNull { it.myProxyUUID }.orEmpty(),
                    tunnelIP = servers.firstOrNull()?.tunnelIP.orEmpty(),
                    privateKeyBase64 = store?.loadWGPrivateKey()?.let { Base64.getEncoder().encodeToString(it) }.orEmpty(),
                )
            } catch (e: DeviceStoreException) {
                ProbeCredential("", "", "")
            }
        }
}
