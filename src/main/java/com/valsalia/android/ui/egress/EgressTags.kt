package com.valsalia.android.ui.egress

/** Test tags for the egress plate and its tiles. */
internal object EgressTags {
    /**
     * Plain string tags; the half-tile helpers extend the same prefix, e.g. half(2) is
     * "tile-ip-half-2" and halfPlace(2) is "tile-ip-half-2-place".
     */
    const val STATE = "tile-ip-state"
    const val ADDRESS = "tile-ip-address"
    const val PLACE = "tile-ip-place"
    const val WHY = "tile-ip-why"
    const val NOTE = "tile-ip-note"
    const val BUSY = "tile-ip-busy"

    /** The whole half tile at [index]. */
    fun half(index: Int) = "tile-ip-half-$index"

    /** The place caption inside one half tile. */
    fun halfPlace(index: Int) = "tile-ip-half-$index-place"

    /** The detail view inside one half tile. */
    fun halfDetail(index: Int) = "tile-ip-half-$index-detail"
}
