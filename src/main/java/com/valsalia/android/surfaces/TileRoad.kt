package com.valsalia.android.surfaces

import android.content.Context
import android.net.VpnService
import com.valsalia.android.App
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.android.tunnel.TunnelCommands
import com.valsalia.android.ui.consent.ConsentStore
import com.valsalia.android.ui.consent.DataDisclosure

/**
 * What a tap goes by. The tile reaches what the app has set up, and where
 * the app was never started it builds the same things itself, so the tile
 * and the app get them from one place.
 */
internal data class TileRoad(
    /** The devices the tile lists — the app's own store where it is around. */
    val store: DeviceStore,
    /** Whether the user has accepted the disclosure this version needs. */
    val disclosureAccepted: () -> Boolean,
    /** The gates that can say no. */
    val veto: () -> AppVeto.Word,
    /** Whether the system's VPN consent has already been given. */
    val vpnConsent: () -> Boolean,
    val connect: (id: Long) -> Unit,
    val disconnect: () -> Unit,
    /** The home nodes — null where none is given. */
    val homeStore: HomeNodeStore? = null,
    /** Connects through a home node. */
    val connectHome: (exitDeviceId: String) -> Unit = {},
    /** Walks to a home node. */
    val connectWalk: (homeDeviceId: String?) -> Unit = {},
    /** Lets go of a hold on the store. */
    val letHoldGo: (DeviceStore) -> Unit = {},
) {
    companion object {
        fun of(app: Context): TileRoad {
            // Null when the context handed in is not the App itself; the store then cannot be
            // shared and a new one is built on the next line.
            val myApp = app as? App
            // The fallback gives the tile a DeviceStore of its own on the same context, not the
            // app's instance.
            val store = myApp?.store ?: DeviceStore(app)
            // VPN consent counts as given only when VpnService.prepare returns null, meaning no
            // system dialog is pending. Tile connects pass fromTile; the walk passes blindToHome
            // instead.
            return TileRoad(
                store = store,
                disclosureAccepted = { ConsentStore.acceptedVersion(app) >= DataDisclosure.currentVersion },
                veto = AppVeto::now,
                vpnConsent = { VpnService.prepare(app) == null },
                connect = { id -> TunnelCommands.connect(app, id, fromTile = true) },
                disconnect = { TunnelCommands.disconnect(app, fromTile = true) },
                homeStore = HomeNodeStore.open(app.filesDir),
                connectHome = { id ->
                    TunnelCommands.connectHome(app, id, fromTile = true)
                },
                connectWalk = { home ->
                    TunnelCommands.connectWalk(app, home, fromTile = true)
                },
                letHoldGo = TileHold::letGo,
            )
        }
    }
}
