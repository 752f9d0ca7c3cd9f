/*
 * Holds one recorded network flow as read by kotlinx.serialization, with the protocol as a raw
 * number and timestamps as epoch doubles. Its getters rebuild TrafficProtocol and Instant values
 * on every access, and remoteDisplay builds a remote host label.
 */
package com.valsalia.core.models

import com.valsalia.core.logic.instantOfEpoch
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecordedFlow(
    val ipVersion: TrafficIPVersion,
    @SerialName("proto") val protocolNumber: Int,
    val localAddress: String,
    val localPort: Int,
    val remoteAddress: String,
    val remotePort: Int,
    @SerialName("startedAt") val startedAtEpoch: Double,
    @SerialName("lastSeenAt") val lastSeenAtEpoch: Double,
    val txBytes: Long,
    val rxBytes: Long,
    val tcpFlags: TrafficTCPFlags,
    val fragmented: Boolean,
    val engine: TrafficEngine,
    val route: String? = null,
    val end: RecordedFlowEnd,
) {
    val proto: TrafficProtocol
        get() = TrafficProtocol(protocolNumber)

    val startedAt: Instant
        get() = instantOfEpoch(startedAtEpoch)

    val lastSeenAt: Instant
        get() = instantOfEpoch(lastSeenAtEpoch)

    val remoteDisplay: String
        get() {
            val host = if (ipVersion == TrafficIPVersion.V6) {
                "[$remoteAddress]"
            } else {
                remoteAddress
            }
            // Port 0 yields the plain address with no brackets even for IPv6. Otherwise IPv6
            // address ::1 with port 443 gives "[::1]:443".
            return if (remotePort == 0) remoteAddress else "$host:$remotePort"
        }
}
