package com.valsalia.android.surfaces

/**
 * What a tap on the tile means.
 */
sealed interface TileDecision {
    /**
     * Chosen only when the tunnel is up and not always-on.
     */
    data object Disconnect : TileDecision
    data object Connect : TileDecision
    data object Refresh : TileDecision
    /** Opens the app instead of acting on the tunnel. */
    data object OpenApp : TileDecision
}
