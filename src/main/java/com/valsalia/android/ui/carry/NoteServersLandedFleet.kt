package com.valsalia.android.ui.carry

import com.valsalia.core.models.Server

/** The current fleet, read once the server list has landed. */
internal suspend fun CarrySweepModel.noteServersLandedFleet(): List<Server> {
    // The fleet is read fresh on each call; nothing is cached here.
    val servers = fleetNow()
    return servers
}
