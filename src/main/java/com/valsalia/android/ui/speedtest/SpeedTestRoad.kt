package com.valsalia.android.ui.speedtest

import com.valsalia.android.tunnel.MeasureRefusal

/**
 * The road a measurement takes from the phone.
 */
sealed class SpeedTestRoad {
    /**
     * The phone's own connection.
     */
    data object PhoneLine : SpeedTestRoad()

    /**
     * A measurement through the tunnel of the given session and server.
     */
    data class Tunnel(
        val session: Long,
        val serverID: Long,
        val transportProtocol: String,
        val viaRelay: Boolean,
        val home: Boolean,
    ) : SpeedTestRoad()

    /**
     * Nothing was measured; [reason] says why.
     */
    data class NotMeasured(val reason: MeasureRefusal) : SpeedTestRoad()
}
