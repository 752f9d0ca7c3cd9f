package com.valsalia.android.tunnel

/**
 * What a Home session was carried by, when its handshake happened and whether it is being
 * taken as an exit.
 */
data class HomeSessionFacts(
    val carriedBy: String = "",
    val handshakeAt: Long = 0L,
    val exit: Boolean = false,
)
