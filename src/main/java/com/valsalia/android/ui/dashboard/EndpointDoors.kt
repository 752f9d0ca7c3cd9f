package com.valsalia.android.ui.dashboard

import android.content.Context

import com.valsalia.android.central.Central
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.tunnel.ExtensionDoorFile
import com.valsalia.core.models.ExtensionDoorNote

/**
 * The real doors, read from [CentralEndpoint]. Under an override [read] is null and [rechoose] does
 * nothing.
 *
 * The extension's file is read whether or not an override is in force.
 */
class EndpointDoors(
    private val context: Context,
) : DoorReader {
    /**
     * This is re-evaluated on each access, so an override set or cleared later takes effect on the
     * next read or rechoose.
     */
    override val available: Boolean
        get() = Central.overrideURL() == null

    override fun read(): CentralEndpoint.Facts? =
        if (available) {
            CentralEndpoint
                .of(context)
                .facts()
        } else {
            null
        }

    override fun rechoose() {
        if (available) {
            CentralEndpoint
                .of(context)
                .rechoose()
        }
    }

    /**
     * This reads the file from filesDir on every call, with no check of available.
     */
    override fun extensionDoor(): ExtensionDoorNote? = ExtensionDoorFile(context.filesDir).read()
}
