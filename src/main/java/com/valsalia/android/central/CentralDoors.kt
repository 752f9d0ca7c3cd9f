package com.valsalia.android.central

import android.content.Context
import com.valsalia.android.carry.FleetProbe
import com.valsalia.android.journal.Journal
import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.core.client.VLESSDoorBridge

/**
 * Android wires the shared door seam directly: the VLESS door bridge, and the stored node sweep.
 */
object CentralDoors {
    private const val TAG = "LanternwayCentral"

    fun install(context: Context) {
        // The application context is used so the store does not hold on to a short-lived context.
        val carryStore = CarryMemoryStore(context.applicationContext)
        FleetProbe.use(context)
        // Each install replaces whatever seam was set before.
        CentralEndpoint.doorSeam =
            CentralEndpoint.Doors(
                bridge = VLESSDoorBridge(ZrDoorNatives, { FleetProbe.credential }) {
                    // Bridge messages go to the journal with a "central: " prefix.
                    Journal.say(TAG, "central: $it")
                },
                carry = { carryStore.loadNodeCarrySweep() }
            )
    }
}
