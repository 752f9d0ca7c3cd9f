package com.valsalia.android.ui.egress

import android.content.Context
import com.valsalia.android.central.DeviceNetwork
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The roads the phone goes out by. */
object EgressRoads {
    /** The network signature of each settled road change, as [DeviceNetwork.watch] delivers it. */
    fun of(context: Context): Flow<String> = callbackFlow {
        DeviceNetwork(context).watch { trySend(it) }
        awaitClose()
    }
}
