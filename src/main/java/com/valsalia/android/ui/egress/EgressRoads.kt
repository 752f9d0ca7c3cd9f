package com.valsalia.android.ui.egress

import android.content.Context
import com.valsalia.android.central.DeviceNetwork
import com.valsalia.android.ui.dashboard.DoorReader
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The roads the phone goes out by. */
object EgressRoads {
    /** The network signature of each settled road change, as [DeviceNetwork.watch] delivers it. */
    fun of(context: Context): Flow<String> = callbackFlow {
        val end = DeviceNetwork(context).watch { trySend(it) }
        awaitClose(end)
    }

    /** The door to Central as the doors read it now, host and port; empty while none is known. */
    fun door(doors: DoorReader): () -> String = { doors.read()?.let { "${it.host}:${it.port}" }.orEmpty() }
}
