package com.valsalia.core.logic

/**
 * Flags describing which transport engines this build ships.
 */
data class TransportCapabilities(
    val hasXHTTPEngine: Boolean = false,
    val hasWSEngine: Boolean = false,
    val hasAPIGWDoor: Boolean = false,
) {
    companion object {
        /** What this build can actually honour right now. */
        val thisBuild: TransportCapabilities = TransportCapabilities(
            hasXHTTPEngine = false,
            hasWSEngine = false,
            hasAPIGWDoor = false,
        )
    }
}
