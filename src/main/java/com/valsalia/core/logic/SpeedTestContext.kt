package com.valsalia.core.logic

/** Per-run measurement context: the tunnel condition the result describes and
 *  the raw network conditions of the run.
 *  [networkType]: the kind of network the run used.
 *  [asn]: the autonomous system number of the network, when known. */
data class SpeedTestContext(
    val inTunnel: Boolean,
    val session: Long?,
    val serverID: Long,
    val homeID: Long?,
    val transportProtocol: String,
    val asn: Long?,
    val networkType: String,
)
