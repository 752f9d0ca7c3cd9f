package com.valsalia.android.surfaces

/** What the tile shows, decided once from facts by [tileLook]. */
data class TileLook(val active: Boolean, val subtitle: String, val icon: Int)
