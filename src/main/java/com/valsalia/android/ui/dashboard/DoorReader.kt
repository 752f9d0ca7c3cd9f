package com.valsalia.android.ui.dashboard

import com.valsalia.android.central.CentralEndpoint
import com.valsalia.core.models.ExtensionDoorNote

/**
 * Reads the API doors for the detail pages. [EndpointDoors] below is the production one.
 */
interface DoorReader {
    /** Whether a fresh read would do anything. */
    val available: Boolean

    /** The door this phone would use, or `null` when nothing can be read. */
    fun read(): CentralEndpoint.Facts?

    /** Asks the finder to choose a door again. */
    fun rechoose()

    /**
     * The extension's door note. Null by default.
     */
    fun extensionDoor(): ExtensionDoorNote? = null
}
