package com.valsalia.android.surfaces

import com.valsalia.android.store.DeviceStore
import com.valsalia.android.store.HoldQueue

/**
 * Lets go of the press the tile parked in the hold queue.
 */
object TileHold {
    /** Releases the held press; the store is not used. */
    fun letGo(@Suppress("UNUSED_PARAMETER") store: DeviceStore) = pressTaken()

    /** Marks the held press as taken. */
    fun pressTaken() = HoldQueue.pressTaken()
}
